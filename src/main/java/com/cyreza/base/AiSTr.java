package com.cyreza.base;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AiSTr {	
	
	public static String dbEscape( String val ) {
		// Doubles single quotes for SQL literals: O'Neil becomes O''Neil. Throws on null.
		return val.replaceAll( "[']", "''" );
	}
	
	public static String fixPhone( String num ) {
		return new String( num );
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
		// Every UTF-8 byte of the message is hashed, so non-ASCII text gives the standard digest.
		md.update( message.getBytes( StandardCharsets.UTF_8 ) );
		
		// Padded to 32 hex characters, so leading zeros stay.
		return String.format( "%032x", new BigInteger( 1 , md.digest() ) );
	}
	
	public static String stripImagesHTML( String html ) {
		// Each tag ends at its own first >, so the markup and text after it stay.
		html = html.replaceAll("<img[^>]*>","");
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
		return bool ? 1 : 0;
	}
	
	public static boolean dbToBool( int val ) { 
		// Only 1 counts as true; 2 gives false, unlike fixBoolean.
		return val == 1;
	}
	
	public static String denullifyString( String val ) {
		String acc = "";
		if ( val != null ) {
			acc = val;
		}
		return acc;
	}
}
