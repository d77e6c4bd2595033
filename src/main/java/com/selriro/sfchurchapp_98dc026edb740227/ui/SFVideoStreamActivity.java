/*
 * Shows a grid of stream items for the current app section and sends taps on them to a player.
 * onCreate sets up the window, orientation and a gesture detector. onResume reads the section's
 * metadata, inflates the layout and nav bar, and starts DownloadVideoDataTask. That task fetches
 * the feed, stores the text in mStreamContent and calls loadVideoData, which parses it into models
 * and binds them to the grid on the UI thread. Navigation, sync flags, the media player and the
 * current section are read and written through the SFApplication singleton.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFVideoStreamAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFVideoStreamModel;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFVideoStreamActivity extends Activity {

    private SFApplication mApplication;
    private SFConfig mConfig;
    private ListView mMainNavList;
    private ListAdapter mAdapter;
    private GridView mGridView;
    private SFAppData mAppData;

    private GestureDetector mDetector;
    private View.OnTouchListener mGestureListener;
    private ProgressBar mLoading;
    private ImageView mPlaybutton;
    private ImageView mRefreshButton;
    /**
     * The click handler indexes this array by grid position, so its order must match the order the
     * adapter was given.
     */
    private SFVideoStreamModel[] mVideoStreamModels;
    public HashMap<String, String> mStreamData;
    public String mStreamId;
    public String mStreamType;
    /**
     * Written by the background task once the whole response has been read, and reset to empty on
     * every resume before a new fetch starts.
     */
    public String mStreamContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any content view is set; the layout is only inflated later, in
        // onResume, so the order holds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!SFConfig.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        mDetector = new GestureDetector(this, new SFGestureListener());
        // Touches on child views such as the grid go to the same detector that onTouchEvent feeds
        // for the activity itself.
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mDetector.onTouchEvent(motionEvent);
            }
        };
		SFUtil.logSiteEvent("Opened VideoStream");

	}

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.logScreen("video stream");
        mApplication.setCurrentActivity(this); //Important
        mApplication.currentViewTag = "videoStream";

		// A value of -2 makes the screen close at once instead of loading anything.
		if (mApplication.currentVideoStreamPosition == -2) {
			finish();
			return;
		}
		// Later metadata and layout lookups use the section position, so it is pointed at this
		// stream section first.
		mApplication.currentSectionPosition = mApplication.currentVideoStreamPosition;
		// These are the metadata keys read below: source, streamid and url.
		final String[] args = new String[] {"source", "streamid", "content", "url"};
		if (mAppData == null) {
            Sentry.capture("Workaround onResume empty mAppData.");
            mApplication.forceSyncScreen();
            return;
        }
		mStreamData = mAppData.getMetaData(mApplication.currentSectionPosition, args);

		// An "Other" source is opened as an external link and the activity finishes.
		if(mStreamData.get("source").equals("Other")){
            SFUtil.logSiteEvent("Opened Link");
			SFSharedUIMethods.launchDonate(mStreamData.get("url"));
			finish();
			return;
		}
		// If the fetch fails this stays empty, new JSONArray("") then throws a JSONException, and
		// loadVideoData only prints it, so the grid is never bound.
		mStreamContent = "";
        mConfig = new SFConfig();

        /* MAIN_LAYOUT: Inflate specific layout */
        SFSharedUIMethods.setBaseView(this, mAppData.getLayout(mApplication.currentVideoStreamPosition));

        // loadInterface reads mConfig for the refresh button colour, so mConfig must be assigned
        // before this call.
        loadInterface();
	    mLoading = findViewById(R.id.sf_loading_spinner);
	    // The spinner stays visible until loadVideoData hides it on the UI thread.
	    mLoading.setVisibility(View.VISIBLE);

        mStreamType = mStreamData.get("source");
        mStreamId = mStreamData.get("streamid");
		DownloadVideoDataTask loadstreamtask = new DownloadVideoDataTask(this);
		try {
			// For example, source "X" and streamid "42" give a query of
			// action=getLiveFeedItems&type=X&id=42 followed by the fixed i parameter.
			final String feedItemUrl = SFApplication.getInstance().getResources().getString(R.string.appserve_url) + "?action=getLiveFeedItems" +
                    "&type=" + mStreamType +
                    "&id=" + mStreamId +
                    "&i=98dc026edb740227";
			// execute runs doInBackground on a worker thread, so onResume returns without waiting
			// for the feed. A malformed URL is only printed, and the spinner stays.
			loadstreamtask.execute(new URL(feedItemUrl));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		SFSharedUIMethods.setAudioControls();
        mPlaybutton = findViewById(R.id.playcontrol_play_button);
        mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

	}

	/**
	 * Called from the task's finally block on the worker thread. Parsing happens there, and only
	 * view work is posted to the UI thread. Each JSON object becomes one model tagged with the
	 * section's source.
	 */
	public void loadVideoData() {
		Log.d("mtag", "videoStreamData: ");
		mApplication.longInfo("mtag", mStreamContent);
		JSONArray videoStreamData = null;
		try {
			videoStreamData = new JSONArray(mStreamContent);
			mVideoStreamModels = new SFVideoStreamModel[videoStreamData.length()];
			for (int i = 0; i < videoStreamData.length(); i++) {
				mVideoStreamModels[i] = new SFVideoStreamModel(videoStreamData.getJSONObject(i), mStreamData.get("source"));
			}

			mAdapter = new SFVideoStreamAdapter(mVideoStreamModels);
			// Views may only be touched on the UI thread, so the grid lookup, adapter and
			// listeners are all set inside this Runnable.
			runOnUiThread(new Runnable() {
				public void run() {
					mGridView = findViewById(R.id.slide_right);
					mLoading.setVisibility(View.GONE);
					mGridView.setAdapter(mAdapter);
					mGridView.setOnTouchListener(mGestureListener);
					mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Items of type upcoming are shown but do nothing when tapped.
							if (mVideoStreamModels[position].mType.equals("upcoming")) {
								return;
							}

							// Items whose source matches this string go straight to launchVideo
							// with their content; every other playable item opens
							// SFVideoPlayerActivity.
							if (mVideoStreamModels[position].mSource.equals("BoxCast")) {
								mApplication.launchVideo(mVideoStreamModels[position].mContent);
							} else {
								// remember the selected stream for the video player
								mApplication.sfCurrentVideoStream = mVideoStreamModels[position];
								Intent intent = new Intent(mApplication.getCurrentActivity(), SFVideoPlayerActivity.class);
								mApplication.getCurrentActivity().startActivity(intent);
							}
						}
					});
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onBackPressed() {
        // During a full sync, back is ignored and a toast is shown.
        if (mApplication.isDoingFullSync) {
            SFApplication.makeToast("Please wait for sync to finish");
            return;
        }
        // The first back closes an open nav menu; a later back finishes with the reverse slide
        // animation.
        if (mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
        } else {
            finish();
            overridePendingTransition(R.anim.sf_activity_slidein_left,
                    R.anim.sf_activity_slideout_right);
        }
    }

	/* Nav listeners*/
	private View.OnClickListener navItemListener(final String action)
	{
		// One factory serves both nav buttons, and the action string picks the behaviour; any
		// other action does nothing.
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (action.equals("opennav")) {
					if (!mApplication.isNavOpen) {
						SFSharedUIMethods.openMenu();
					} else {
						SFSharedUIMethods.closeMenu();
					}
				}
				if (action.equals("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}
					// The menu is closed first so it is not still open when the user returns.
					Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right,
							R.anim.sf_activity_slideout_left);

				}
			}
		};
	}
	private View.OnClickListener audioControlsListener(final String action)
	{
		// Toggles the shared media player, and the icon shows the next action: the play icon while
		// paused, the pause icon while playing. The Bible and sermon pause flags are kept in step
		// only for whichever of those is playing.
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (action.equals("playbutton")) {
					if (mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_play);
						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
							mApplication.logEvent("bible_audio", "pause");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
						}
					} else {
                        mApplication.startMediaPlayer();
						mPlaybutton.setImageResource(R.drawable.audio_pause);

						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = false;
							mApplication.logEvent("bible_audio", "play");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = false;
						}

					}
				}
			}
		};
	}

    /**
     * Holds its calling activity so it can hand over the response and trigger parsing;
     * mOutputString collects the body line by line.
     */
    private class DownloadVideoDataTask extends AsyncTask<URL, Integer, Long> {

        public SFVideoStreamActivity mCaller;
        public String mOutputString;


        public DownloadVideoDataTask(SFVideoStreamActivity c) {
            mCaller = c;
            mOutputString = "";
        }

        @Override
        protected Long doInBackground(URL... urls) {
			Log.d("mtag", "url = " + urls[0]);
			// The reader is closed whether or not reading throws; a read error is shown, and the
			// finally block still runs.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(urls[0].openStream()))) {
				String output = "";
				// Lines are joined with no separator, so line breaks in the response are dropped.
				while( (output = br.readLine()) != null) {
					// A line reading bye is only logged; it is still appended and reading goes on.
					if (output.equalsIgnoreCase("bye")) {
						Log.e("SOCKET ERROR","Socket said goodbye");
					}
					mOutputString += output;
				}
                // Assigned only after the stream is fully read; if reading throws, the caller
                // keeps its earlier value.
                mCaller.mStreamContent = mOutputString;
			} catch (Exception e) {
				SFApplication.makeToast(mApplication.getString(R.string.network_error) + e.getLocalizedMessage());
			} finally {
				try {
                    // setStreamData gets the text only when it parses as a JSON object. A
                    // top-level array, which is what loadVideoData reads, throws here, the error
                    // is printed, and loadVideoData still runs.
                    JSONObject mainObject = new JSONObject(mOutputString);
                    mAppData.setStreamData(mainObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after success and failure alike, so parsing is always attempted once per
				// fetch.
				mCaller.loadVideoData();
			}
			Log.d("mtag","finished second load");
            return 0L;
        }
    }

	/**
	 * Builds the nav bar: its colour and title come from SFConfig, the menu and listen buttons are
	 * wired up, and the shared nav adapter fills the list.
	 */
	private void loadInterface()
	{
		SFConfig config = new SFConfig();
		LinearLayout menuContainer =  findViewById(R.id.navMenuContainer);
		// Config colours are stored without the hash, so "336699" becomes "#336699" before
		// parsing.
		menuContainer.setBackgroundColor(Color.parseColor("#" + config.mNavColor));
		TextView menuTitle =  findViewById(R.id.navMenuTitle);
		menuTitle.setText(config.mAppTitle);
		ImageButton openMenuButton =  findViewById(R.id.openMenuImageButton);
		openMenuButton.setOnClickListener(navItemListener("opennav"));
		ImageButton openListenButton =  findViewById(R.id.openListenImageButton);
		openListenButton.setOnClickListener(navItemListener("listennav"));
		mMainNavList = findViewById(R.id.mainNavListView);
		final SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();

		// The tap handler is built for this activity so nav choices start from here.
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
		layoutSetup();
		mRefreshButton =  findViewById(R.id.refreshArrows);
		int customColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// This belongs to the listener instance and holds the time of the last press.
			long then = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Returning true on the press is what lets this listener receive the matching
					// release.
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// a press longer than five seconds triggers a full refresh
					if (System.currentTimeMillis() - then > 5000) {
						SFSharedUIMethods.fullrefresh();
					} else {
						// A shorter press does a normal refresh; for example, a 1200 ms hold lands
						// here.
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});
		// If a sync is already running when the screen opens, the refresh arrows start animating
		// at once.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}

	/**
	 * Gives the menu button its drawable after the layout is inflated.
	 */
	private void layoutSetup() {
		ImageButton openMenuButton = findViewById(R.id.openMenuImageButton);
		openMenuButton.setBackgroundResource(R.drawable.openmenu);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The detector sees every touch that reaches the activity, and default handling still
        // follows.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Both memory callbacks go through clearCache.
        clearCache();
    }
    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        clearCache();
    }
    public void clearCache() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a full sync runs, every touch is consumed here and never reaches any view.
        if (mApplication.isDoingFullSync) {
            return true;
        }
        super.dispatchTouchEvent(ev);
        return false;
    }
}
