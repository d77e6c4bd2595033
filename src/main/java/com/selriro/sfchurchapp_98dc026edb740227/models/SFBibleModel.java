package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;

import java.util.HashMap;

/**
 * A row for one Bible translation, loaded by abbreviation when constructed.
 */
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

		// Only "esv" is flagged as having audio; a null abbreviation throws.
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
		HashMap<String, String> me = mAppdata.getBibleContent(mAbreviation);
		mId = AiSTr.denullifyInt(me.get("id"));
		mFullName = me.get("full_name");
		mCopyright = me.get("copyright");
		mSyncVersion = AiSTr.denullifyInt(me.get("sync_version"));
		mLanguage = me.get("language");
		mApiProvider = me.get("api_provider"); 
		mApiKey = me.get("api_key");
		mPath = me.get("path");
		mIsDownloaded = AiSTr.dbToBool(AiSTr.denullifyInt(me.get("is_downloaded")));
		mAccessTime = AiSTr.denullifyInt(me.get("access_time"));
	}//end updateMembers()
}//end class()
