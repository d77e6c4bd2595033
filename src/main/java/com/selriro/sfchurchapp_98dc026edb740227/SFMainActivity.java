/*
 * Shows the splash screen and starts the app. onCreate locks portrait on phones, keeps the screen
 * on, shows a connecting footer before any sync, and starts two background threads: a full sync,
 * guarded by the application's isSyncing and isAppRestarting flags, and a purge of old bible
 * chapter files. onResume registers this activity with the shared SFApplication, handles a launch
 * push once, and, when mLastSync is above 1, either refreshes the inbox or swaps to the first
 * section's view.
 */
package com.selriro.sfchurchapp_98dc026edb740227;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.selriro.sfchurchapp_98dc026edb740227.base.NotificationUtils;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFBackgroundSync;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFPushHandler;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

import java.io.File;

public class SFMainActivity extends Activity 
{
	/**
	 * Set in onCreate and used by the purge thread and every later callback.
	 */
	SFApplication mApplication;
	
	private Tracker mTracker;
	
	//Push Message Variables
	private NotificationUtils mNotificationUtils;
	
	/**
	 * Its mLastSync decides both whether the connecting footer shows and whether onResume leaves
	 * the splash.
	 */
	SFConfig config = new SFConfig();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (!SFConfig.isTablet())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_splash_screen);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // Stop screen turning off
		
		mApplication = SFApplication.getInstance();
		
		mTracker = mApplication.getDefaultTracker();
		
		// Show "connecting..." if first sync needed
		if (config.mLastSync < 1)
		{
			RelativeLayout connectingFooter = (RelativeLayout) findViewById(R.id.connecting_footer);
			connectingFooter.setVisibility(View.VISIBLE);
		}
		
		if (!mApplication.isSyncing && !mApplication.isAppRestarting)
		{
			// The flag is set on the UI thread before the thread starts, so a second onCreate
			// during the sync sees it and starts no duplicate; nothing here clears it.
			mApplication.isSyncing = true;
			new Thread(new Runnable()
			{
				public void run()
				{
					new SFBackgroundSync(mApplication).doSync();
				}
			}).start();
		}
		
		// Purge old bible chapters
		new Thread(new Runnable()
		{
			public void run()
			{
				purgeOldBibleChapters();
			}
		}).start();
		
		mNotificationUtils = new NotificationUtils(this);
	}

	
	private void purgeOldBibleChapters()
	{
		// Each entry is a path relative to appfiles/bibles under the app's files directory; absent
		// files are skipped and delete results are ignored.
		String[] chaptersToPurge = new SFAppData().getChaptersToPurge();
		String bibleDirBase = mApplication.getFilesDir() + "/appfiles/bibles/";
		for (int i = 0; i < chaptersToPurge.length; i++)
		{
			File checkChapter = new File(bibleDirBase + chaptersToPurge[i]);
			if (checkChapter.exists())
				checkChapter.delete();
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		SFUtil.logSiteEvent("Start Application");
	}
	

	@Override
    protected void onResume() 
    {
        super.onResume();
        
        mApplication.logScreen("main_screen");
		mApplication.logEvent("tracking", "trackuser", "YOUR_APP_ID");

		mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "main";
        mApplication.isInForeground = true;
        mApplication.isNavOpen = false;
		
        // Handle Push (if this is a launch from Push Message)
        SFPushHandler pushHandler = new SFPushHandler(this);
		SFPushHandler pushReceived = pushHandler.getPush();
		// A channel of -1 or less means no push arrived; mHavePush stays set, so repeated resumes
		// do not handle the same push again.
		if (pushReceived.mChannel > -1 && !mApplication.mHavePush)
		{
			mApplication.mHavePush = true;
			mApplication.handlePush(pushReceived);
		}
        
		// A push launch only refreshes the inbox, leaving navigation to handlePush; otherwise the
		// section position is reset to 0 and the first section's view is shown.
		if (config.mLastSync > 1)
		{
			if (mApplication.mHavePush)
				new SFBackgroundSync(mApplication).updateInbox();
			else
			{
				SFAppData siteInfo = new SFAppData();
				String firstSectionTag = siteInfo.getFirstSectionTag();
				mApplication.logEvent("first_section", firstSectionTag);
				mApplication.currentSectionPosition = 0;
				SFSharedUIMethods.swapToViewWithTag(firstSectionTag, 0);
			}
		}
    }

    @Override
    public void onPause() 
    {
    	super.onPause();
    	
       	// Paired with onResume setting it true, so the application can tell whether this screen is
       	// visible.
       	mApplication.isInForeground = false;
    }

    
    @Override
    public void onLowMemory() 
    {
    	super.onLowMemory();

    	// Clear caches
    	mApplication.clearCaches();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.sfmain, menu);
        
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        return super.onOptionsItemSelected(item);
    }
    
    
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
}
