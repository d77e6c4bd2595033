/*
 * Shows a grid of "more" entries built from app data, under a top bar with a navigation list, a
 * refresh button and a play/pause control. onCreate only sets the window, the orientation and a
 * gesture detector; onResume builds everything else again each time the screen returns: one
 * SFMoreModel per data row, the grid adapter, the interface and the listeners. A grid tap either
 * opens a map or link target or swaps to the view named by the entry's type. Shared state (current
 * positions, nav open, sync flags, media player) lives on the SFApplication singleton, which this
 * activity both reads and writes. While a full sync is running, touches and the back key are
 * swallowed.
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
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFMoreAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFMoreModel;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;

public class SFMoreActivity extends Activity {

	private GridView mGridView;
	private ListAdapter mAdapter;
	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	private ImageView mPlaybutton;
	/**
	 * Raw rows from the app data; mMoreModels holds one model per row in the same order, so a grid
	 * position is also an index into both.
	 */
	private ArrayList<HashMap<String, String>> mMoreData;
	private SFMoreModel[] mMoreModels;
	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;
    private ListView mMainNavList;
    private ImageView mRefreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Required to remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Phones are locked to portrait; tablets keep whatever orientation the system gives them.
		if(!SFConfig.isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
		
		// The detector is fed from two places: the grid's touch listener below and this activity's
		// own onTouchEvent.
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets the grid handle the event itself whenever
				// the detector does not consume it.
				return mDetector.onTouchEvent(event);
			}
		};

        SFUtil.logSiteEvent("Opened More");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        mApplication.logScreen("more");

		//Required to assign the current activity for starting activities from the background
		mApplication.setCurrentActivity(this);

        mApplication.currentViewTag = "more";
				
	    // A stored more position of -2 finishes the activity at once, before any layout or
	    // listener is set up.
	    if(mApplication.currentMorePosition == -2){
	    	finish();
	    	return;
	    }
	    // The shared current section is pointed at this screen's position, so later code reading
	    // currentSectionPosition sees the more view.
	    mApplication.currentSectionPosition = mApplication.currentMorePosition;
		
		mConfig = new SFConfig();

		// Runs before the findViewById calls below, so those lookups go against the layout picked
		// for this position.
		SFSharedUIMethods.setBaseView(this, mAppData.getLayout(mApplication.currentMorePosition));
		
		// Rebuilt on every resume, so rows changed while the screen was hidden show up; an empty
		// list gives a zero-length array and an empty grid.
		mMoreData = mAppData.getMoreData();
		mMoreModels = new SFMoreModel[mMoreData.size()];
		for(int i=0;i<mMoreData.size();i++){
			mMoreModels[i] = new SFMoreModel(mMoreData.get(i));
		}
		
		mAdapter = new SFMoreAdapter(mMoreModels);
		
		mGridView = (GridView)findViewById(R.id.slide_right);

		// If the layout has no grid, the problem is reported to Sentry and a screen sync is
		// forced; returning here means no interface, grid or play listeners are attached.
		if(mGridView == null){
        	Sentry.capture("Workaround onResume empty more gridView.");
        	mApplication.forceSyncScreen();
			return;
		}
		
		if(mAdapter==null){
        	Sentry.capture("Workaround onResume empty more Adapter.");
        	mApplication.forceSyncScreen();
			return;
		}
		
		mGridView.setAdapter(mAdapter);
		
		// Called only after the adapter is set and mConfig has been created above, because
		// loadInterface reads mConfig.
		loadInterface();
		
		mGridView.setOnTouchListener(mGestureListener);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Valid because the adapter was built from this same array in the same order.
				SFMoreModel model = mMoreModels[position];
								
				// Location, donate and link items open their target and close the menu. Every other type
				// swaps to the view named by the type, after recording the new section position.
				if(model.mType.equals("location")){
                    SFSharedUIMethods.closeMenu();

                    SFUtil.logSiteEvent("Opened Map");
                    SFSharedUIMethods.launchMap(model.mPosition);
                } else if(model.mType.equals("donate") || model.mType.equals("link")){
                    SFSharedUIMethods.closeMenu();

                    SFUtil.logSiteEvent("Opened Link");
                    SFSharedUIMethods.launchDonate(model.mPosition);
                } else {
                    // Example: tapping an entry of some type with mPosition 3 sets
                    // currentSectionPosition to 3, then swaps to the view with that type as tag
                    // and 3 as position.
                    mApplication.currentSectionPosition = model.mPosition;
                    SFSharedUIMethods.swapToViewWithTag(model.mType, model.mPosition);
                }
			}
		});
		
		// The play button listener is attached after the audio controls are set up, on the same
		// button.
		SFSharedUIMethods.setAudioControls();
		
		mPlaybutton = (ImageView)findViewById(R.id.playcontrol_play_button);
		mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));
		
		// Called last, with the config created during this resume.
		mApplication.didResume(mConfig);
	}

    @Override
    public void onBackPressed() {
        // Back is checked in order: it is blocked with a toast during a full sync, an open menu is
        // only closed, and only otherwise does the activity finish, sliding out to the right.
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
     * Returns a click listener keyed by an action string: "opennav" toggles the menu from
     * isNavOpen, and "listennav" closes any open menu and opens the downloads screen; any other
     * string does nothing.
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

                    // The current activity is set to this one in onResume, so the intent normally
                    // starts from this screen.
                    Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
                }
            }
        };
        return clicked;
    }

	/**
	 * The toggle goes by the media player's real isPlaying state, not the icon, and the icon is
	 * then changed to show the next action. The Bible and sermon paused flags are updated
	 * separately, so both change if both playing flags are set; only Bible audio logs an event.
	 */
	private OnClickListener audioControlsListener(final String action){
		OnClickListener clicked = new OnClickListener() {
			public void onClick(View v) {
				if(action.equals("playbutton")){
					if(mApplication.getSfMediaPlayer().isPlaying()){
						mApplication.pauseMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_play);

						if(mApplication.isBiblePlaying){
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
     * Colours the top bar from a fresh config, wires the menu and listen buttons, binds the shared
     * nav list and sets up the refresh button. Colours are built as "#" plus the config value, so
     * a value such as "1A2B3C" becomes "#1A2B3C"; Color.parseColor throws IllegalArgumentException
     * for text it cannot parse.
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
        // The nav adapter comes from the application, so every screen shares it; its tap handler
        // is bound to this activity.
        SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter(); 
        
        mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        // Uses mConfig from onResume rather than the local config, so loadInterface must run after
        // mConfig is set.
        int color = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Press length decides the refresh type: down at 1000 ms and up at 7000 ms gives 6000,
        // over 5000, so a full refresh runs; a hold of exactly 5000 ms gives a normal refresh. The
        // start time is kept per listener instance.
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            long then = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    // Consuming ACTION_DOWN is what makes the view send the matching ACTION_UP to
                    // this listener.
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

        // If a sync is already running when the interface is built, the refresh animation is
        // started so the icon shows it.
        if(mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }
    }

    private void layoutSetup() {
        ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
        openMenuButton.setBackgroundResource(R.drawable.openmenu);
    }
	
	/**
	 * Gets touches no child view consumed; they go to the gesture detector and then to the default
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
     * During a full sync the event is reported handled without being dispatched, so no view
     * receives any touch; otherwise it is dispatched to the views as usual.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        if(mApplication.isDoingFullSync){
            return true;
        }
        super.dispatchTouchEvent(e);
        return false;
    }
}
