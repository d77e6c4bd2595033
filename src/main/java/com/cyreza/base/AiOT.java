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
	 * @param id the SQL record id of the object to instantiate
	 * @return A boolean marker to set the return of setActive() as true or false
	 */
	public boolean setActive( int id );
	public boolean remove( boolean ignoreChildData );
}
