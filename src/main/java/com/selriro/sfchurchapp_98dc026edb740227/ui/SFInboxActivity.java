/*
 * Shows the inbox as a grid of stored items, with the shared nav bar, nav menu list, refresh
 * control and audio play button. onCreate sets up the window, the orientation and a gesture
 * detector. onResume rebuilds the whole layout, loads every inbox row into an array backing the
 * grid, and sends taps by object type to an overlay, a post detail or a sermon detail. State such
 * as current positions, the view tag, the nav-open flag and the sync and playback flags lives on
 * the shared SFApplication instance. While a full sync runs, touches are swallowed and back
 * presses only raise a toast.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFInboxAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFInboxItemModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFPostModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;

import java.util.ArrayList;
import java.util.HashMap;

public class SFInboxActivity extends Activity {
	
	private SFApplication mApplication;
	private SFConfig mConfig;
	
	private ListView mMainNavList;
	private ListAdapter mAdapter;
	private ImageView mPlaybutton;
	private ImageView mRefreshButton;
	/**
	 * Rebuilt on every resume. Grid positions index straight into this array, so its order must
	 * match the adapter's.
	 */
	private SFInboxItemModel[] mItems;
	private ArrayList<HashMap<String, String>> inboxItemsData;
	
	private GridView mGridView;
	
	private GestureDetector mDetector;
	private OnTouchListener mGestureListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow(); 
		window.requestFeature(Window.FEATURE_NO_TITLE);
		
		if(!SFConfig.isTablet()) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	
		
		mApplication = SFApplication.getInstance();
		
		// The detector gets events from the grid's touch listener and from onTouchEvent.
		mDetector = new GestureDetector(this, new SFGestureListener());
    	mGestureListener = new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			return mDetector.onTouchEvent(event);
    		};
    	};
    	
    	SFUtil.logSiteEvent("Opened Inbox");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mApplication.logScreen("inbox");
    	mApplication.setCurrentActivity(this);
    	
		mApplication.currentViewTag = "inbox";
    	
    	// A stored inbox position of -2 closes the screen before any layout is built, so the
    	// section position is never set to -2.
    	if(mApplication.currentInboxPosition == -2) {
    		finish();
    		return;
    	}
    	
		mApplication.currentSectionPosition = mApplication.currentInboxPosition;
    	
		mConfig = new SFConfig();
		
		// The content view is set here and not in onCreate, so the layout, adapter and listeners
		// are rebuilt each time the screen returns, picking up newly stored inbox rows.
		setContentView(R.layout.sf_inbox_base);
		
		mGridView = (GridView) findViewById(R.id.slide_right);
		
		inboxItemsData = SFInboxItemModel.getAll();
		
		// An empty result gives a zero-length array and an empty grid.
		mItems = new SFInboxItemModel[inboxItemsData.size()];
		
		for(int i=0; i<mItems.length; i++) {
			mItems[i] = new SFInboxItemModel(inboxItemsData.get(i));
		}
		
		mAdapter = new SFInboxAdapter(mItems);
		
		mGridView.setAdapter(mAdapter);
		
		// loadInterface reads mConfig for the refresh tint, so it must run after mConfig is
		// assigned above.
		loadInterface();
		
		mGridView.setOnTouchListener(mGestureListener);
		
		mGridView.setOnItemClickListener(new OnItemClickListener() {
    		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    			SFInboxItemModel item = mItems[position];
    			
    			// Types other than simple, post and sermon are ignored on tap.
    			if(item.mObjectType.equals("simple")) {
    				SFSharedUIMethods.notificationOverlay(item.mContent, item.mPayload);
    				
    			} else if(item.mObjectType.equals("post")) {
    				openPost(item.mExternalId);
    				
    			} else if(item.mObjectType.equals("sermon")) {
    				openSermon(item.mExternalId);
    				
    			}
    			
    		}
    	});
		
		
		SFSharedUIMethods.setAudioControls();
    	
    	//Audio Controls
    	mPlaybutton = (ImageView)findViewById(R.id.playcontrol_play_button);
    	mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
    	
    	//make sure to keep last
        mApplication.didResume(mConfig);
	}
	
	/* RENDERER */
	
	/**
	 * Loads the specified link.
	 * 
	 * @param	link				String - The link URL.
	 */
	public void openLink(String link) {
		try {
			// Any failure, whether from parsing or from starting the view intent, is only logged.
			startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(link)));
			
		} catch(Exception e) {
			Log.d("URI", "Exception: " + e.getLocalizedMessage());
			
		}
	}
	
	/**
	 * Opens the specified post.
	 * 
	 * @param	externalId			String - The external id of the post.
	 */
	public void openPost(String externalId) {
		SFAppData appdata = new SFAppData();
		
		// The external id is turned into an int before lookup. A result of -1 means no post
		// section matches, and the no-content overlay is shown. A found post is stored as current
		// even if its parent position is then -1, in which case no view swap happens.
		int postId = appdata.getPostSectionIdByExternalId(AiSTr.denullifyInt(externalId));
		if(postId != -1) {
			mApplication.setSfCurrentPost(new SFPostModel(postId));
			
			mApplication.currentPostPosition = appdata.getParentPositionForPostSectionId(postId);
			if(mApplication.currentPostPosition != -1) {
				SFSharedUIMethods.swapToViewWithTag("postdetail", mApplication.currentPostPosition);
			}
			
		} else {
			SFSharedUIMethods.notificationOverlay(mApplication.getString(R.string.alert_no_content), "");
		}
	}
	
	/**
	 * Opens the specified sermon.
	 * 
	 * @param	externalId			String - The external id of the sermon.
	 */
	public void openSermon(String externalId) {
		SFAppData appdata = new SFAppData();
		
		// Works the same way as openPost: -1 from the lookup shows the no-content overlay. A found
		// playlist is set as current before its parent position is checked, and it is swapped to
		// only when that position is not -1.
		int playlistId = appdata.getPlaylistSectionIdBySermonExternalId(AiSTr.denullifyInt(externalId));
		if(playlistId != -1) {
			mApplication.setSfCurrentPlaylist(new SFSermonSeriesModel(playlistId));
			
			mApplication.currentPlaylistPosition = appdata.getParentPositionForPlaylistSectionId(playlistId);
			if(mApplication.currentPlaylistPosition != -1) {
				SFSharedUIMethods.swapToViewWithTag("sermondetail", mApplication.currentPlaylistPosition);
			}
			
		} else {
			SFSharedUIMethods.notificationOverlay(mApplication.getString(R.string.alert_no_content), "");
		}
	}
	
	
	/* CLICK LISTENERS */
    
    @Override
    public void onBackPressed() {
    	
    	// Back does nothing but toast during a full sync. Otherwise it closes an open menu first,
    	// and only finishes with a slide-out when the menu is already closed.
    	if(mApplication.isDoingFullSync) {
			SFApplication.makeToast(mApplication.getString(R.string.alert_wait_for_download));
			return;
			
		}
    	
    	if(mApplication.isNavOpen) {
    		SFSharedUIMethods.closeMenu();
    		
    	} else {
	    	finish();
	        overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	
    	}
    	
    }
    
    private OnClickListener navItemListener(final String whichItem) {
    	return new OnClickListener() {
    		public void onClick(View v) {
    			
    			// opennav toggles the slide menu based on the shared isNavOpen flag.
    			if(whichItem.equals("opennav")) {
	    			if(!mApplication.isNavOpen) {
	    				SFSharedUIMethods.openMenu();
	    				
	    			} else {
	    				SFSharedUIMethods.closeMenu();
	    				
	    			}
    			}
    			
    			if(whichItem.equals("listennav")) {
    				if(mApplication.isNavOpen) {
        				SFSharedUIMethods.closeMenu();
        				
        			}
    				
    				// The current activity is this one, because onResume registers it.
    				Intent i = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
    				startActivity(i);
    				overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
    				
    			}
    			
    		}
    		
    	};    	
    }
    
    private OnClickListener audioControlsListener(final String whichItem) {
    	return new OnClickListener() {
    		public void onClick(View v) {
    			
    			if(whichItem.equals("playbutton")) {
    				// Toggles the shared player and swaps the icon to the action now available.
    				// For example, while playing, a tap pauses and shows the play icon. The Bible
    				// and sermon paused flags follow the toggle, but only Bible audio logs an
    				// event.
    				if(mApplication.getSfMediaPlayer().isPlaying()) {
    					mApplication.pauseMediaPlayer();
    					mPlaybutton.setImageResource(R.drawable.audio_play);
    					
    					if(mApplication.isBiblePlaying) {
    						mApplication.isBibleAudioPaused = true;
    						
    						mApplication.logEvent("bible_audio", "pause");
    						
    					}
    					
    					if(mApplication.isSermonPlaying) mApplication.isSermonPaused = true;
    					
    				} else {
    					mApplication.startMediaPlayer();
    					mPlaybutton.setImageResource(R.drawable.audio_pause);
    					
    					if(mApplication.isBiblePlaying) { 
    						mApplication.isBibleAudioPaused = false;
    						
    						mApplication.logEvent("bible_audio", "play");
    						
    					}
    					
    					if(mApplication.isSermonPlaying) { 
    						mApplication.isSermonPaused = false;
    						
    					}

    				}
    				
    			}
    			
    		}
    	};
    }
	
	
	/* INTERFACE SETTERS */ 
    
    private void loadInterface() {
    	SFConfig config = new SFConfig();
    	
    	((LinearLayout) findViewById(R.id.navMenuContainer)).setBackgroundColor(Color.parseColor("#"+config.mNavColor));
    	((TextView) findViewById(R.id.navMenuTitle)).setText(config.mAppTitle);
    	
    	((ImageButton) findViewById(R.id.openMenuImageButton)).setOnClickListener(navItemListener("opennav"));
    	((ImageButton) findViewById(R.id.openListenImageButton)).setOnClickListener(navItemListener("listennav"));
    	
    	mMainNavList = (ListView) findViewById(R.id.mainNavListView);
    	
    	SFNavMenuAdapter menuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
    	// The tap handler comes from the singleton menu adapter bound to this activity, and that
    	// same singleton adapter is set on the list.
    	mMainNavList.setOnItemClickListener(menuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
    	
		layoutSetup();
		
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		// The refresh arrow is tinted with the font color chosen for the nav color, multiplied
		// over the icon.
		int color = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		mRefreshButton.setOnTouchListener(new OnTouchListener() {
			// Holds the press-down time for this listener, and is compared on release.
			long then = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					
					// Consuming the down event makes the view keep delivering the rest of the
					// gesture, including the up.
					return true;
					
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					long now = System.currentTimeMillis();
					
					//full refresh
					if((now - then) > 5000) {
						SFSharedUIMethods.fullrefresh();
						
					//normal refresh
					} else {
						SFSharedUIMethods.refresh();
					}
					
				}
				
				// The up event and all other actions report unconsumed.
				return false;
			}
		});
		
		// If a sync is already running on resume, the refresh animation is restarted.
		if(mApplication.isSyncing) SFSharedUIMethods.animateRefresh();
    }
    
    private void layoutSetup() {
    	((ImageButton) findViewById(R.id.openMenuImageButton)).setBackgroundResource(R.drawable.openmenu);
    }
    
    
    /* GESTURES */
	@Override 
	public boolean onTouchEvent(MotionEvent me) { 
		// The detector sees touches that no child view consumed, then default handling continues.
		mDetector.onTouchEvent(me);

		return super.onTouchEvent(me);

	}
	
	public void clearCache() {
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		clearCache();
		
	}
	
	@Override
	public void onTrimMemory (int level) {
		super.onTrimMemory(level);
		
		clearCache();
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent dev) {
		// During a full sync, returning true without dispatching keeps every view from receiving
		// touches. Otherwise events are dispatched normally, but false is always reported.
		if(mApplication.isDoingFullSync) {
			return true;
			
		} else {
			super.dispatchTouchEvent(dev);
			
			return false;
			
		}
		
	}
	
}
