/*
 * Holds one Bible translation's settings and state, loaded from stored content by its abbreviation
 * through SFAppData. updateMembers can be called again to reload every field except mHasAudio.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;

import java.util.HashMap;

public class SFBibleModel
{
	//********* properties *******************
	public int mId;
	public String mAbreviation;
	public String mFullName;
	public String mCopyright;
	public boolean mIsDownloaded;
	public int mAccessTime;
	public int mSyncVersion;
	public String mLanguage;
	public String mApiProvider; 
	public String mApiKey;
	public String mPath;
	public boolean mHasAudio;
	
	//********* private properties ************/
	private SFAppData mAppdata = new SFAppData();	
	//********* constructor ******************
	public SFBibleModel(String bibleAbreviation)
	{
		mAbreviation = bibleAbreviation;

		// Exact, case-sensitive match: only "esv" has audio, and "ESV" does not.
		if(mAbreviation.equals("esv"))
		{
			mHasAudio = true;
		}
		else
		{
			mHasAudio = false;
		}
		
		updateMembers();
	}//end constructor()
	
	//*********** functions **********************
	public void updateMembers()
	{
		HashMap<String, String> row = mAppdata.getBibleContent(mAbreviation);
		mId = AiSTr.denullifyInt(row.get("id"));
		mFullName = row.get("full_name");
		mCopyright = row.get("copyright");
		mSyncVersion = AiSTr.denullifyInt(row.get("sync_version"));
		mLanguage = row.get("language");
		mApiProvider = row.get("api_provider"); 
		mApiKey = row.get("api_key");
		mPath = row.get("path");
		// The stored flag is read as an integer and then turned into a boolean.
		mIsDownloaded = AiSTr.dbToBool(AiSTr.denullifyInt(row.get("is_downloaded")));
		mAccessTime = AiSTr.denullifyInt(row.get("access_time"));
	}//end updateMembers()
}//end class()
