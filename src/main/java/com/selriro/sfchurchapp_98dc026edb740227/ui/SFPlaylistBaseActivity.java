/*
 * Lists the playlists of the current playlist section as a grid, under the shared top bar,
 * navigation list, refresh button and play/pause control. Each onResume reads the section's
 * content IDs, builds one SFSermonSeriesModel per ID, binds them through SFSermonAdapter and wires
 * the listeners. A grid tap stores the chosen series on the SFApplication singleton and swaps to
 * the "sermondetail" view. Positions, nav and sync flags and the media player are all shared
 * through that singleton, and a running full sync blocks touches and the back key.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFSermonAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;

import io.sentry.Sentry;

public class SFPlaylistBaseActivity extends Activity {
	
	private GridView mGridView;
	private ListAdapter mAdapter;
	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	private ImageView mPlaybutton;
	private GestureDetector mDetector;
	View.OnTouchListener mGestureListener;
    private ListView mMainNavList;
    private ImageView mRefreshButton;
	private SFSermonSeriesModel[] mPlaylists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Required to remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only phones are forced to portrait.
		if(!SFConfig.isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        
        // One detector serves both the grid's touch listener and this activity's onTouchEvent.
        mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};

        SFUtil.logSiteEvent("Opened List of Playlists");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        mApplication.logScreen("sermon_series_list");

		//Required to assign the current activity for starting activities from the background
		mApplication.setCurrentActivity(this);

        mApplication.currentViewTag = "sermons";
		
	    // A playlist position of -2 closes the screen before anything is built.
	    if(mApplication.currentPlaylistPosition == -2){
	    	finish();
	    	return;
	    }
	    // Makes this playlist section the shared current section.
	    mApplication.currentSectionPosition = mApplication.currentPlaylistPosition;

		mConfig = new SFConfig();
		
		// Must come before the view lookups below, which search the layout chosen for this
		// position.
		SFSharedUIMethods.setBaseView(this, mAppData.getLayout(mApplication.currentPlaylistPosition));
		
		// The IDs of the playlists that belong to the section at the current playlist position.
		Integer[] 	playlistIDs = mAppData.getPlaylistSectionContentIDByPosition(mApplication.currentPlaylistPosition);
		// There is one model per content ID, kept in the same order, so grid positions index
		// mPlaylists directly. No IDs gives an empty grid.
		mPlaylists = new SFSermonSeriesModel[playlistIDs.length];
		for(int i=0;i<playlistIDs.length;i++){
			mPlaylists[i] = new SFSermonSeriesModel(playlistIDs[i]);
		}

		// The adapter gets the application as well as the models, in the same order as the grid.
		mAdapter = new SFSermonAdapter(mApplication, mPlaylists);
		
		mGridView = (GridView)findViewById(R.id.slide_right);
		
		// A layout with no grid is reported to Sentry and forces a screen sync; the early return
		// leaves the grid, interface and play button without listeners.
		if(mGridView==null){        	
        	Sentry.capture("Workaround onResume empty gridView.");
        	
        	mApplication.forceSyncScreen();
			return;
		}
		
		mGridView.setAdapter(mAdapter);
		
		loadInterface();
		
		mGridView.setOnTouchListener(mGestureListener);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The series is stored on the application before the swap; the swap itself is
				// passed the grid position, not the playlist ID.
				mApplication.setSfCurrentPlaylist(mPlaylists[position]);
				SFSharedUIMethods.swapToViewWithTag("sermondetail", position);
			}
		});

		SFSharedUIMethods.setAudioControls();
		
		mPlaybutton = (ImageView)findViewById(R.id.playcontrol_play_button);
		mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
		
		// Runs last, once the views and listeners for this resume are in place.
		mApplication.didResume(mConfig);
	}

    @Override
    public void onBackPressed() {
        // Order matters: a full sync blocks back, an open menu takes the press and closes, and
        // only then does the screen finish with the left slide-in animation.
        if(mApplication.isDoingFullSync){
            SFApplication.makeToast("Please wait for sync to finish");
            return;
        }

        if(mApplication.isNavOpen){
            SFSharedUIMethods.closeMenu();
            return;
        }
        
        finish();
        overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    }

    /**
     * Builds the listener for one top-bar button; the action string picks the behaviour and an
     * unknown string makes the click do nothing.
     */
    private OnClickListener navItemListener(final String action){
        OnClickListener clicked = new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(action.equals("opennav")){
                    if(!mApplication.isNavOpen){
                        SFSharedUIMethods.openMenu();
                    }else{
                        SFSharedUIMethods.closeMenu();
                    }
                }

                if(action.equals("listennav")){
                    if(mApplication.isNavOpen)
                        SFSharedUIMethods.closeMenu();

                    // Starts the downloads screen from the activity the application holds as
                    // current, which onResume set to this one.
                    Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
                }
            }
        };
        return clicked;
    }
	
	
	/**
	 * Reads the player's actual state to decide between pause and start, then swaps the icon to
	 * the opposite action and mirrors the change into the Bible and sermon paused flags.
	 */
	private OnClickListener audioControlsListener(final String action){
		OnClickListener clicked = new OnClickListener() {
			public void onClick(View v) {
				if(action.equals("playbutton")){
					if(mApplication.getSfMediaPlayer().isPlaying()){
						mApplication.pauseMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_play);
						
						if (mApplication.isBiblePlaying){
							mApplication.isBibleAudioPaused = true;
							
							mApplication.logEvent("bible_audio", "pause");
						}
						if(mApplication.isSermonPlaying){
							mApplication.isSermonPaused = true;
						}
					}else{
						mApplication.startMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_pause);
						
						if (mApplication.isBiblePlaying){
							mApplication.isBibleAudioPaused = false;
							
							mApplication.logEvent("bible_audio", "play");
						}
						if(mApplication.isSermonPlaying){
							mApplication.isSermonPaused = false;
						}
					}
				}
			}
		};
		return clicked;
	}
    
    /**
     * Sets the top bar's colour and title from a new config, wires the buttons and nav list, then
     * the refresh button; a nav colour that Color.parseColor cannot read after "#" throws
     * IllegalArgumentException.
     */
    private void loadInterface() {
        SFConfig config = new SFConfig();
        LinearLayout menuTitleContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
        menuTitleContainer.setBackgroundColor(Color.parseColor("#" + config.mNavColor));
        
        TextView menuTitle = (TextView) findViewById(R.id.navMenuTitle);
        menuTitle.setText(config.mAppTitle);
        
        ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
        openMenuButton.setOnClickListener(navItemListener("opennav"));

        ImageButton openListenButton = (ImageButton) findViewById(R.id.openListenImageButton);
        openListenButton.setOnClickListener(navItemListener("listennav"));
        
        mMainNavList = (ListView) findViewById(R.id.mainNavListView);
        SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter(); 
        
        mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        // Depends on mConfig, so this method only works once onResume has assigned it.
        int color = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Measures how long the button was held: more than 5000 ms between down and up, for
        // example 5200, runs a full refresh, and anything shorter runs a normal one.
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            long then = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    return true;
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // have we held down longer than 5s ?
                    if (System.currentTimeMillis() - then > 5000)
                        SFSharedUIMethods.fullrefresh();
                    else
                        SFSharedUIMethods.refresh();
                }

                return false;
            }
        });

        // Shows the refresh animation if a sync was already going on when the screen was built.
        if(mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }
    }

    private void layoutSetup() {
        ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
        openMenuButton.setBackgroundResource(R.drawable.openmenu);
    }

	/**
	 * Touches not taken by child views also reach the gesture detector before the default
	 * handling.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
	    return super.onTouchEvent(event);
	}
	
	@Override
	public void onLowMemory(){
        super.onLowMemory();
        clearCache();
    }
	
	@Override
    public void onTrimMemory(int level){
      super.onTrimMemory(level);
      clearCache();
    }
	
	public void clearCache(){
    }

    /**
     * While a full sync runs, every touch is consumed here and never reaches the views.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        if(mApplication.isDoingFullSync){
            return true;
        }
        super.dispatchTouchEvent(e);
        return false;
    }
}
