package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.content.res.Configuration;
import android.graphics.Color;

import com.cyreza.base.AiSTr;

/**
 * App settings read from config_lookup, plus the file locations. Built fresh wherever it is
 * needed, so every field belongs to this instance only; the values are stored through SFAppData.
 */
public class SFConfig {
	
	public int mLastSync;
	public String mNavColor;
	public String mAppTitle;
	public String mTheme;
	public boolean demoIdsRearranged;
	
	// absolute folders, ending in '/'
	public String mCustomAssetPath;
	public String mMediaAssetPath;
	// relative to getFilesDir(), with a leading and a trailing '/'
	public String mDbUpdatesPath;
	
	public SFConfig(){
		
		SFApplication application = SFApplication.getInstance();
		
		// defaults for keys that are absent, e.g. after deleteAllDatabaseData
		mLastSync = 0;
		mNavColor = "336699";
		mAppTitle = "";
		mTheme = "inspire";
		demoIdsRearranged = false;
		
		mCustomAssetPath = application.getFilesDir() + "/appfiles/custom/";
		mMediaAssetPath = application.getFilesDir() + "/appfiles/media/";
		mDbUpdatesPath = "/appfiles/dbupdates/";
		
		// Every SFConfig runs this query, so each new instance reads the current values.
		String query = "SELECT lookup_key, lookup_value " + " FROM config_lookup ";
		String[][] lookup = application.getDb().query( query );
		for( int sa = 0; sa < lookup.length; sa++ ){
			String key = AiSTr.denullifyString( lookup[sa][0] );
			String value = AiSTr.denullifyString( lookup[sa][1] );
			if( key.equals( "last_sync" ) ){
				mLastSync = AiSTr.denullifyInt( value );
			} else if( key.equals( "navcolor" ) ){
				// Trimmed because Color.parseColor rejects surrounding spaces.
				mNavColor = value.trim();
			} else if( key.equals( "apptitle" ) ){
				mAppTitle = value;
			} else if( key.equals( "theme" ) ){
				mTheme = value;
			} else if( key.equals( "demoidsrearranged" ) ){
				// Only the presence of the key counts; its value is ignored.
				demoIdsRearranged = true;
			}
		}
	}
	
	/**
	 * Hex colour (no '#') for text and icons drawn on the nav colour: white on dark nav colours,
	 * dark grey on light ones.
	 */
	public String customFontColorForNavColor(){
		// mNavColor must be 6 or 8 hex digits; anything else makes parseColor throw
		// IllegalArgumentException.
		int color = Color.parseColor( "#" + mNavColor );
		// perceived brightness, 0 - 255
		int brightness = ( Color.red( color ) * 299 + Color.green( color ) * 587 + Color.blue( color ) * 114 ) / 1000;
		if( brightness > 170 ){
			return "333333";
		}
		return "ffffff";
	}
	
	public static boolean isTablet(){
		Configuration configuration = SFApplication.getInstance().getResources().getConfiguration();
		// Devices whose smallest width is 600 dp or more count as tablets, whatever the
		// orientation.
		return configuration.smallestScreenWidthDp >= 600;
	}
	
	/**
	 * Called by AiDb.doUpgrade before it looks for numbered update files in mDbUpdatesPath. No
	 * update files ship with the app (the database asset already holds the whole schema), so
	 * there is nothing to copy; SFApplication.onCreate creates the folder.
	 */
	public static void databaseFileSync(){
	}
}
