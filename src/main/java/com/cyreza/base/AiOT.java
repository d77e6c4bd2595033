package com.cyreza.base;

import java.util.HashMap;

/**
 * Contract for records backed by database rows.
 */
public interface AiOT {
	public int add();
	public boolean populateMemberVars( HashMap<String, String> dataToObject );
	public void assignMemberVars();
	public String checkMemberVars( boolean addNew );
	public int save();
	/**
	 * @param newStatus 1 to mark the record active, 0 to mark it inactive
	 * @return whether the status was written
	 */
	public boolean setActive( int newStatus );
	public boolean remove( boolean ignoreChildData );
}
