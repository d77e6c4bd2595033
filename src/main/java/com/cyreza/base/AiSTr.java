package com.cyreza.base;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AiSTr {	
	
	public static String dbEscape( String val ) {
		String acc = new String( val );
		// Doubles single quotes for SQL literals: O'Neil becomes O''Neil. Throws on null.
		acc = acc.replaceAll( "[']", "''" );
		return acc; 
	}
	
	public static String fixPhone( String num ) {
		String acc = new String( num );
		return acc;
	}
	
	
	public static int denullifyInt( String val ) {
		int acc;
		// Anything that parseInt rejects, such as "3.5" or values too large for an int, becomes 0.
		if ( val != null && val.length() >= 1 && isNumeric(val) ) {
			acc = Integer.valueOf( val );
		} else {
			acc = 0;
		}
		return acc;
	}
	
	public static int stringToInt( String val ) {
		int acc;
		if ( val != null && val.length() >= 1 && isNumeric(val) ) {
			acc = Integer.valueOf( val );
		} else {
			acc = 0;
		}
		return acc;
	}
	
	public static boolean isNumeric( String val ) {
		try {
			Integer.parseInt( val ); 
		} catch ( Exception ne ) {
			return false;
		}
		return true;
	}
	
	
	public static String md5Hash ( String message  ) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance( "MD5" );
		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
			
		}
		// Uses the platform default charset, and the length is in chars, so for non-ASCII text
		// only part of the bytes is hashed.
		md.update( message.getBytes(), 0, message.length() );
		
		// Leading zeros are dropped, so the result can be shorter than 32 hex characters.
		return new BigInteger( 1 , md.digest() ).toString( 16 );
	}
	
	public static String stripImagesHTML( String html ) {
		// Greedy match: everything from the first <img to the last > on the same line is removed,
		// not just the tag.
		html = html.replaceAll("<img.*>","");
	    return html;
	}
	/**
	 * escaping function for non-ascii data for submission via HTTP POST
	 * @param params
	 * @return
	 */
	public static String getEncodedData(Map<String,String> params) {  
        StringBuilder data = new StringBuilder();  
        for(String key : params.keySet()) {  
            String value = null;  
            try {  
                // A null value throws NullPointerException.
                value = URLEncoder.encode(params.get(key),"UTF-8");  
            } catch (UnsupportedEncodingException e) {  
                e.printStackTrace();  
            }  
            if(data.length()>0)  
                data.append("&");  
            data.append(key+"="+value);  
        }        
        return data.toString();  
    } 
	
	public static int boolToDb( boolean bool ) {
		return bool == false ? 0 : 1;
	}
	
	public static boolean dbToBool( int val ) { 
		// Only 1 counts as true; 2 gives false, unlike fixBoolean.
		return val == 1 ? true : false;
	}
	
	public static String denullifyString( String val ) {
		String acc = "";
		if ( val != null ) {
			acc = val;
		}
		return acc;
	}
}
