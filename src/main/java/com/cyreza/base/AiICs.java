/*
 * Validates form input: the blank, email and equality checks look only at the strings, while each
 * checkDuplicates overload counts matching rows through the application's shared AiDb and returns
 * true when none are found. The database handle is taken once, when the object is built.
 */
package com.cyreza.base;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

public class AiICs {
	AiDb mDb= SFApplication.getInstance().getDb();
	
	
	/**
	 * True only for a non-null, non-empty value, so a value of spaces still passes.
	 */
	public boolean checkBlank( String value ) {
		boolean pass = false;
		if( value != null ) {
			if( value.equals( "" ) ) {
				pass = false;
			} else {
				pass = true;
			}
		}
		return pass;
	}
	
	
	public boolean checkEmail( String email ) { 
		// need better regex validation
		boolean isEmail = false;
		if( email != null ) {
			isEmail = true;
			if( email.length() < 6 ) {
				isEmail = false;
			} else if( !email.matches( ".*[@].*" ) ) {
				isEmail = false;
			} else if( !email.matches( ".*[.].*" ) ) {
				isEmail = false;
			}
		}
		return isEmail;
	}
	
	
	/**
	 * True when the two values are equal; value1 must not be null.
	 */
	public boolean checkMismatch( String value1, String value2 ) {
		boolean match = false;
		if( value1.equals( value2 ) ) {
			match = true;
		} else {
			match = false;
		}
		return match;
	}
	
	
	/**
	 * dbEscape doubles each quote before the value goes into the literal, so O'Neil becomes
	 * O''Neil; a failed query gives no rows and leaves the result true.
	 */
	public boolean checkDuplicates( String value, String table, String field ) {
		boolean clear = true;
		String q = "SELECT COUNT(*) FROM " + table + " WHERE " + field + 
				 " = '" + AiSTr.dbEscape( value ) + "'";
		String dbResult[][] = mDb.query( q );
		if( dbResult.length > 0 ) {
			Integer count = Integer.valueOf( dbResult[ 0 ][ 0 ] );
			if( count > 0 ) {
				clear = false;
			} else {
				clear = true;
			}
		}
		return clear;
	}
	public boolean checkDuplicates( int value, String table, String field ) {
		boolean clear = true;
		String q = "SELECT COUNT(*) FROM " + table + " WHERE " + field + 
				 " = " + value;
		String dbResult[][] = mDb.query( q );
		if( dbResult.length > 0 ) {
			Integer count = Integer.valueOf( dbResult[ 0 ][ 0 ] );
			if( count > 0 ) {
				clear = false;
			} else {
				clear = true;
			}
		}
		return clear;
	}
	
	
	/**
	 * The id test leaves out the row with that id, so a record being edited is not counted as its
	 * own duplicate.
	 */
	public boolean checkDuplicates( String value, String table, String field, String idColumn, int id ) {
		boolean clear = true;
		String q = "SELECT COUNT(*) FROM " + table + " WHERE " + field + 
				 " = '" + AiSTr.dbEscape( value ) + "' AND " + idColumn + " != " + id;
		String dbResult[][] = mDb.query( q );
		if( dbResult.length > 0 ) {
			Integer count = Integer.valueOf( dbResult[ 0 ][ 0 ] );
			if( count > 0 ) {
				clear = false;
			} else {
				clear = true;
			}
		}
		return clear;
	}
	public boolean checkDuplicates( int value, String table, String field, String idColumn, int id ) {
		boolean clear = true;
		String q = "SELECT COUNT(*) FROM " + table + " WHERE " + field + 
				 " = " + value + " AND " + idColumn + " != " + id;
		String dbResult[][] = mDb.query( q );
		if( dbResult.length > 0 ) {
			Integer count = Integer.valueOf( dbResult[ 0 ][ 0 ] );
			if( count > 0 ) {
				clear = false;
			} else {
				clear = true;
			}
		}
		return clear;
	}
	
	
	public boolean checkPassStrength( String password ) {
		/*
		 * currently, let it go no matter what
		 */
		return true;
	}
}
