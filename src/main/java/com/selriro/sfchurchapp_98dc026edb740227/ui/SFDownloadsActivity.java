/*
 * Shows the downloaded sermons as a list, with a now-playing header and one play button and seek
 * bar that drive either sermon audio or Bible audio. All playback goes through the shared
 * application object's media player and its flags, such as isSermonPlaying, isSermonPaused,
 * isBiblePlaying, isBibleAudioPaused and stopUpdateTicker, which this screen reads and writes.
 * onResume rebuilds the views, list adapter, nav menu and gesture hooks, then calls setupTitle and
 * setupPlayControls when something is playing. The two inner click listeners carry out the button
 * taps, and the mUpdateElapse ticker keeps the elapsed-time label current while this screen is
 * shown.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.LimitedMapCache;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFDownloadsAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;

import java.io.File;
import java.lang.reflect.Method;

public class SFDownloadsActivity extends Activity {
	
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
    private ListView mSermonsListView;
    private SFSermonModel[] mSermons;
    private SFApplication mApplication;
    private SFSermonModel mCurrentSermon;
    private SFAppData mAppData;
    private SFDownloadsAdapter mAdapter;
    private TextView mTitleView;
    private TextView mDate;
    private TextView mTextView;
    private ImageView mImage;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the ticker
     * below and updateProgressBar both post to it.
     */
    private Handler mHandler = new Handler();
	private ImageView mImageView;
	private SeekBar mSeekBar;
	private BitmapFactory.Options mOptions;
	private SFConfig mConfig;
	private ListView mMainNavList;
	private RelativeLayout slideRight; 
    
    private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;
	private ImageView mRefreshButton;
    
    /**
     * Self-rescheduling ticker. With the player at 125400 ms it shows 125 seconds, then posts
     * itself again 500 ms later. It stops once stopUpdateTicker is set or the current view tag
     * changes.
     */
    public Runnable mUpdateElapse = new Runnable() {
		public void run() {
			int currentPlayingSermonProgress = mApplication.getSfMediaPlayer().getCurrentPosition();
			
			if (!mApplication.stopUpdateTicker && mApplication.currentViewTag == "downloads") {
				
			 	int elapseInSeconds = currentPlayingSermonProgress/1000;

			 	mTextView.setText(mApplication.secondsToElapseString(elapseInSeconds));
				mHandler.postDelayed(this, 500);
			} else {
				// Clears the stop flag as the ticker ends, so a later startElapseTimer is not
				// blocked by a stale request.
				mApplication.stopUpdateTicker = false;
				mHandler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Assigned in setupPlayControls when Bible audio is playing and no sermon is given.
	 */
	private ListenBibleButtonClickListener biblePlayListener;

	/**
	 * Assigned in setupPlayControls only when a sermon is given; playOnListen needs it to be set
	 * already.
	 */
	private ListenButtonClickListener playListener;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android throws if a window feature is requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.sf_downloaded_base);
		// Phones are locked to portrait, and tablets keep free rotation.
		if (!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        
        mDetector = new GestureDetector(this, new SFGestureListener());
		// One touch listener shared by the slide-right area and the sermon list, so swipes on
		// either go to the same gesture detector.
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};
        
		SFUtil.logSiteEvent("Opened Downloads");
    }
    
	/**
	 * All views and adapters are set up here rather than in onCreate, because onPause finishes the
	 * activity and every visit starts a fresh instance.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("sermon_downloads");
			
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "downloads";
        // -1 marks that no menu section is selected while this screen is shown.
        mApplication.currentSectionPosition = -1;
        
        // mConfig has to exist before loadInterface and setupPlayControls, which both read its nav
        // colour.
        mConfig = new SFConfig();
        
        mTitleView = (TextView) findViewById(R.id.title_textView);
        mImage = (ImageView) findViewById(R.id.imageView);
        mDate = (TextView)findViewById(R.id.date_textView);
        mSermonsListView = (ListView) findViewById(R.id.listView);
        
        // The adapter gets a freshly loaded array each time, so downloads finished elsewhere show
        // up on return.
        mSermons = SFSermonModel.getDownloadedSermons(true);
        
		mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
        mSermonsListView.setAdapter(mAdapter);
		
		// Restarts the shared elapse timer if audio was already playing when the screen opened.
		if (mApplication.isSermonPlaying) {
			mApplication.stopUpdateTicker = false;
			SFSharedUIMethods.startElapseTimer();
		}
        
        //Load nav menu items
        loadInterface();
        
        slideRight = (RelativeLayout)findViewById(R.id.slide_right);
		slideRight.setOnTouchListener(mGestureListener);
		mSermonsListView.setOnTouchListener(mGestureListener);
        
        
        // A now-playing sermon takes priority; Bible controls are set up only when no sermon is
        // set. With neither, the controls keep their layout defaults.
        if (mApplication.getNowPlayingSermon() != null) {
        	mCurrentSermon = mApplication.getNowPlayingSermon();
        	setupTitle();
        	setupPlayControls(mCurrentSermon);
        	
        	mSermonsListView.invalidate();
        } else if (mApplication.isBiblePlaying) {
        	setupTitle();
        	setupPlayControls(null);
        }
       
        mApplication.didResume(mConfig);	
		
	}
	
	/**
	 * Records which list row is expanded and redraws the list only when that index really changes,
	 * avoiding needless adapter refreshes.
	 */
	public void changeSermon(int sermonIndex) {
		mCurrentSermon = mApplication.getSfCurrentSermon();
		if (sermonIndex != mApplication.OpenDownloadSermon) {
			mApplication.OpenDownloadSermon = sermonIndex;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Switches playback to the application's current sermon. If a sermon is playing, its position
	 * is saved in whole seconds (for example 754321 ms becomes 754) and the player is released.
	 * stopUpdateTicker ends the ticker on its next run. The list is then reloaded with row 0 open.
	 */
	public void notifySermonChange() {
		mCurrentSermon = mApplication.getSfCurrentSermon();
		
		setupTitle();
		
		SFUtil.logSiteEvent("Pause audio");
		if(mApplication.isSermonPlaying) {
			int progress = mApplication.getSfMediaPlayer().getCurrentPosition()/1000;
			mApplication.getNowPlayingSermon().saveAudioPlayProgress(progress);
			mApplication.stopUpdateTicker = true;
			mApplication.releaseMediaPlayer();
		} 
		mApplication.setNowPlayingSermon(mCurrentSermon);
		
		setupPlayControls(mCurrentSermon);
		
		mSermons = SFSermonModel.getDownloadedSermons(true);
		mApplication.OpenDownloadSermon = 0;
		mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
        mSermonsListView.setAdapter(mAdapter);
	}
	
	/**
	 * Bible audio shows book name and chapter; audioChapterIndex counts from zero, so index 2
	 * shows as "Book, 3". Otherwise the sermon title and series thumbnail are shown.
	 */
	public void setupTitle() {
		if (mApplication.isBiblePlaying) {
			String audioTitle = mApplication.getCurrentBook().mFullname + ", " + (mApplication.audioChapterIndex+1);
			if (mTitleView != null) {
				mTitleView.setText(audioTitle);
	    	}
		} else {
			mCurrentSermon = mApplication.getSfCurrentSermon();
		    // The thumbnail path is the custom asset folder plus the series thumbnail name; the
		    // File is only built when a sermon exists.
		    File file = mCurrentSermon != null ? new File(mConfig.mCustomAssetPath + mCurrentSermon.mSeries.mThumbnail) : null;
		    mOptions = SFUtil.commonImgOpt();
        	if (mCurrentSermon != null) {
        		// Sermon titles are shown only when the sermon's playlist has titles enabled;
        		// otherwise the title view is removed from the layout.
        		if (mAppData.getTitlesEnabledByPlaylistId(mCurrentSermon.mSeries.mId)) {
    				String sermonTitle = SFUtil.stripHtml(mCurrentSermon.mTitle).toString();
    				if (mTitleView != null) {
    					mTitleView.setText(sermonTitle);
    					mTitleView.setVisibility(View.VISIBLE);
    		        }
    			} else {
    				mTitleView.setVisibility(View.GONE);
    			}
        		
        		// The image is replaced only for a non-empty thumbnail name whose file is on disk.
        		// The date is then made INVISIBLE, which keeps its layout space.
        		if (mCurrentSermon.mSeries.mThumbnail.length() > 0 && file.exists()) {
					Bitmap bitmapLarge = BitmapFactory.decodeFile(file.getAbsolutePath(), SFUtil.commonImgOpt());
					mImage.setImageBitmap(bitmapLarge);
					mDate.setVisibility(View.INVISIBLE);
					
				}
            }
		}
		
	}
	
	/**
	 * Binds the play button and seek bar to a sermon, to Bible audio, or to neither. The seek bar
	 * works in whole seconds: a 3605000 ms duration gives a max of 3605, and dragging to 90 seeks
	 * to 90000 ms.
	 */
	public void setupPlayControls(SFSermonModel sermon) {
		
		mTextView = (TextView)findViewById(R.id.elapse_textView);
		mImageView = (ImageView)findViewById(R.id.sermonPlayImageView);
    	mSeekBar = (SeekBar)findViewById(R.id.seekBar);
    		
    	Drawable btnBorder = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded);
		// The nav colour is stored without a leading '#', so it is added before parsing; for
		// example "336699" becomes "#336699". MULTIPLY tints the rounded border drawable.
		btnBorder.setColorFilter(Color.parseColor("#"+mConfig.mNavColor), PorterDuff.Mode.MULTIPLY);
		
		// Looks up View.setBackground by reflection first; if the lookup or the call throws, it
		// falls back to an explicit API-level check.
		try {
		    Method method = View.class.getMethod("setBackground", Drawable.class);
		    method.invoke(mImageView, btnBorder);
		} catch (Exception e) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		        mImageView.setBackground(btnBorder);
		    else
		    	mImageView.setBackgroundDrawable(btnBorder);
		}

		// Clears the old listener so that, when neither branch below applies, a tap does nothing.
		mImageView.setOnClickListener(null);

		// listen play
		if (sermon != null) {
			playListener = new ListenButtonClickListener(sermon, mImageView);
			mImageView.setOnClickListener(playListener);
			// Shows the stop icon only while a sermon is playing and not paused; paused or idle
			// shows the play icon.
			if (mApplication.isSermonPlaying) {
				if (mApplication.isSermonPaused)  {
					mImageView.setImageResource(R.drawable.audio_play);
				} else {
					mImageView.setImageResource(R.drawable.audio_stop);
				}
			} else {
				mImageView.setImageResource(R.drawable.audio_play);
			}
			
			mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration()/1000);
			// Starts the bar from the sermon's saved progress in seconds, not from the player's
			// live position.
			mSeekBar.setProgress(sermon.mCurrentAudioProgress);
			
	        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek; setProgress calls from code also reach this callback,
					// with fromUser false.
					if(fromUser) {
						mApplication.getSfMediaPlayer().seekTo(progress * 1000);
					}
				}
			});
	        
	        mTextView.setText(mApplication.secondsToElapseString(sermon.mCurrentAudioProgress));
			
		} else if (mApplication.isBiblePlaying) {
			// Bible audio has no saved progress, so the bar and label read the player's live
			// position instead.
			biblePlayListener = new ListenBibleButtonClickListener(mImageView);
			mImageView.setOnClickListener(biblePlayListener);
			if (mApplication.isBibleAudioPaused)  {
				mImageView.setImageResource(R.drawable.audio_play);
			} else {
				mImageView.setImageResource(R.drawable.audio_pause);
			}
			
			mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration()/1000);
			mSeekBar.setProgress(mApplication.getSfMediaPlayer().getCurrentPosition()/1000);
			
	        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if(fromUser) {
						mApplication.getSfMediaPlayer().seekTo(progress * 1000);
					}
				}
			});
	        
	        mTextView.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition()/1000));
		} else {
			// Nothing is playing, so the bar is reset to zero and the elapsed label keeps its
			// text.
			mSeekBar.setProgress(0);
		}
		
		
    }
	
	/**
	 * Called from onPrepared once the player knows its duration. Needs a non-null player and
	 * current sermon, and takes progress from that sermon's saved seconds.
	 */
	public void refreshSeekbar() {
		mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration()/1000);
		mSeekBar.setProgress(mApplication.getSfCurrentSermon().mCurrentAudioProgress);
		
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser) {
					mApplication.getSfMediaPlayer().seekTo(progress * 1000);
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back is refused during a full sync, closes the nav menu if it is open, and only
		// otherwise leaves with a slide-out animation.
		if (mApplication.isDoingFullSync) {
			mApplication.makeToast("Please wait for sync to finish");
			return;
		} else if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
		} else {
			finish();

	    	overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}
	
	
	/**
	 * Builds a click handler for one of two action strings: "opennav" toggles the menu, and
	 * "listennav" closes any open menu and leaves this screen. Other strings do nothing.
	 */
	private View.OnClickListener navItemListener(final String action) {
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
				if(action.equals("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}
					
					finish();

			    	overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
				}
			}
		};
	}
	
	/**
	 * Styles the nav bar from config, wires the menu buttons and list, then sets up the refresh
	 * button. Relies on mConfig already being set in onResume.
	 */
	private void loadInterface() {
		SFConfig config = new SFConfig();
	    LinearLayout menuContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
	    menuContainer.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
	    TextView navTitleView = (TextView) findViewById(R.id.navMenuTitle);
	    navTitleView.setText(config.mAppTitle);
	    
	    ImageButton openMenuImageButton = (ImageButton) findViewById(R.id.openMenuImageButton);
	    openMenuImageButton.setOnClickListener(navItemListener("opennav"));
	    
	    ImageButton openListenImageButton = (ImageButton) findViewById(R.id.openListenImageButton);
	    openListenImageButton.setOnClickListener(navItemListener("listennav"));
		
		//Main menu list view
	    mMainNavList = (ListView) findViewById(R.id.mainNavListView);
	    SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
	    // The shared nav adapter makes the item-click handler bound to this activity, so taps on
	    // menu items navigate from here.
	    mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));
	    
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
		
		layoutSetup();
	    
		
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		int menuTextColor = Color.parseColor("#"+mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(menuTextColor, PorterDuff.Mode.MULTIPLY);
		// holding the refresh button longer than 5 seconds triggers a full refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			long then = 0;
			@Override
			public boolean onTouch(View view, final MotionEvent pEvent) {
				if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
				    then = System.currentTimeMillis();
				    // Returning true on ACTION_DOWN is what lets the matching ACTION_UP reach this
				    // listener.
				    return true;
				} 
				if (pEvent.getAction() == MotionEvent.ACTION_UP) {
					if (System.currentTimeMillis() - then > 5000) {
					    SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});
		
		// Continues the spinning refresh icon if a sync started before this screen opened.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
		
	}
	
	private void layoutSetup()
	{
		
		ImageButton openMenuImageButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		openMenuImageButton.setBackgroundResource(R.drawable.openmenu);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){ 
	    // Passes touches outside child views to the swipe detector, while keeping the default
	    // activity handling.
	    mDetector.onTouchEvent(event);
	    
	    return super.onTouchEvent(event);
	}
	
	/**
	 * Starts a sermon through the existing listener and shows the stop icon; requires
	 * setupPlayControls to have run with a sermon.
	 */
	public void playOnListen(SFSermonModel sermon) {
		playListener.startPlaying(sermon);
		playListener.setPlayButton("stop");
	}
	
	/**
	 * Asks for confirmation first; the No button has no handler and only closes the dialog.
	 */
	public void deleteSermonOverlay(final int sermonIndex) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(mApplication.getString(R.string.alert_confirm_delete_message));		
		
		alert.setNegativeButton(mApplication.getString(R.string.alert_no), null);
		alert.setPositiveButton(mApplication.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSermon(sermonIndex);
			}
		});
		
		alert.show();
		
	}
	
	/**
	 * sermonIndex refers to the current mSermons array. After the download is removed the list is
	 * reloaded and gets a new adapter, so row positions shift for any later calls.
	 */
	private void deleteSermon(int sermonIndex) {
        mSermons[sermonIndex].removeDownload();
        mSermons = SFSermonModel.getDownloadedSermons(true);
		mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
        mSermonsListView.setAdapter(mAdapter);
        
        
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While a full sync runs, every touch is swallowed before reaching any view; otherwise the
		// event is dispatched normally and false is returned.
		if (mApplication.isDoingFullSync) return true;
		super.dispatchTouchEvent(ev);
		return false;
	}
	
    /**
     * Handles taps on the sermon play button: start, resume or stop for its own sermon, or stop
     * another sermon and start this one.
     */
    public class ListenButtonClickListener implements View.OnClickListener {

		SFApplication mApplication = SFApplication.getInstance();
		Handler mListenerHandler = new Handler();
		boolean mHadError = false;
		ImageView mTrigger;
		SFSermonModel mSermon;
		SFConfig mConfig;

		public ListenButtonClickListener(SFSermonModel sermon, ImageView trigger) {
			mSermon = sermon;
			mTrigger = trigger;
			mConfig = new SFConfig();
		}

		@Override
		public void onClick(View v) {
			// A tap with no now-playing sermon only shows a toast.
			if (mApplication.getNowPlayingSermon() == null) {
				mApplication.makeToast("Please select a sermon to play");
				return;
			}
			try {
				// Sermons are matched by id. Idle starts this one, paused resumes it, and playing
				// stops it. mHadError leaves the icon unchanged after a failed start, then is
				// cleared for the next tap.
				if (mApplication.getNowPlayingSermon().mId == mSermon.mId) {
					if (!mApplication.isSermonPlaying) {
						startPlaying(mSermon);
						if (!mHadError) setPlayButton("stop");
						mHadError = false;
					} else if (mApplication.isSermonPaused) {
						mApplication.isSermonPaused = false;
						resumePlaying();
						if (!mHadError) setPlayButton("stop");
						mHadError = false;
					} else {
						stopPlaying();
						if (!mHadError) setPlayButton("play");
						mHadError = false;
					}
				} else {
					if (!mApplication.isSermonPlaying) {
						startPlaying(mSermon);
						if (!mHadError) setPlayButton("stop");
						mHadError = false;
				    } else {
				    	stopPlaying();
				    	// The id is read again after stopPlaying, and this sermon starts only if
				    	// the now-playing sermon still differs.
				    	if (mApplication.getNowPlayingSermon().mId != mSermon.mId) {
							startPlaying(mSermon);
							if (!mHadError) setPlayButton("stop");
							mHadError = false;
				    	}
				    }
				}
			} catch (Exception e) {
				// Any failure shows a toast with the file error text and the exception message,
				// then releases the player if one exists.
				mHadError = true;
				String toastMsg = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
				mApplication.makeToast(toastMsg);
				if (mApplication.getSfMediaPlayer() != null) {
					stopPlaying();
				}
			}
		}

		public void startPlaying(SFSermonModel sermon) {
			startPlaying(sermon, false);
		}
		
		/**
		 * isRemote forces streaming from mAudioUrl. Without it, a sermon with a stored audio
		 * location plays from the media asset folder plus that location.
		 */
		public void startPlaying(SFSermonModel sermon, boolean isRemote) {
			SFUtil.logSiteEvent("Play audio");
			mApplication.setNowPlayingSermon(sermon);
			// Bible audio is stopped and its flags cleared first, so only one kind of audio owns
			// the shared player.
			if (mApplication.isBiblePlaying) {
				//close bible audio
				mApplication.isBiblePlaying = false;
				mApplication.isBibleAudioPaused = false;
				mApplication.releaseMediaPlayer();
			}
			// Asks for lasting music-stream focus only when not already held, and records it only
			// when the request is granted.
			if (!mApplication.haveAudioFocus) {
				int focus = mApplication.getSfAudioManager().requestAudioFocus(
						mApplication.getSfOnAudioFocusChangeListener(),
						// Use the music stream.
						AudioManager.STREAM_MUSIC,
						// Request permanent focus.
						AudioManager.AUDIOFOCUS_GAIN);
				if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					mApplication.haveAudioFocus = true;
				}
			}
			
			mSermon.refreshMembers();
			
			// The path is taken from the sermon argument, while refreshMembers, setNowPlaying and
			// the now-playing sermon below use the listener's own mSermon.
			String audioPath = sermon.mAudioUrl;
			boolean isLocalMedia = false;
			
			if (sermon.mAudioLocation.length() > 0 && !isRemote) {
				audioPath = mConfig.mMediaAssetPath+sermon.mAudioLocation;
				isLocalMedia = true;
			}
			
			if (mApplication.getSfMediaPlayer() == null) {
				mApplication.getSfMediaPlayer();
	            
	            final ListenButtonClickListener listener = this;
	            // On completion the saved progress is reset to 0, so the next play starts from the
	            // beginning, and the player is released.
	            mApplication.getSfMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mp) {
	                	 mApplication.getNowPlayingSermon().saveAudioPlayProgress(0);
	                	 mApplication.getNowPlayingSermon().refreshMembers();
	                	 listener.setPlayButton("play");
	                	 listener.stopPlaying();
	         	    
	                }
	            });
	       
			}

			try {
				boolean isLocalMediaFinal = isLocalMedia;
				mSermon.setNowPlaying();
				mApplication.setNowPlayingSermon(mSermon);
				mApplication.getSfMediaPlayer().setDataSource(audioPath); 
				// Preparation is asynchronous; playback and the flags below change only in
				// onPrepared.
				mApplication.getSfMediaPlayer().prepareAsync(); 
				mApplication.getSfMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mApplication.isAudioPrepared = true;
						// Total duration is kept only for local files or when the player reports a
						// positive duration; otherwise the earlier value stays.
						if (isLocalMediaFinal || mApplication.getSfMediaPlayer().getDuration() > 0) {
							mApplication.totalDuration = mApplication.getSfMediaPlayer().getDuration();
						}
						// Saved progress is in seconds, so 754 resumes at 754000 ms.
						mApplication.getSfMediaPlayer().seekTo(mApplication.getNowPlayingSermon().mCurrentAudioProgress * 1000);
						mApplication.startMediaPlayer();
		            	mApplication.isSermonPlaying = true;
		            	mApplication.isSermonPaused = false;
						
						SFSharedUIMethods.startElapseTimer();
						refreshSeekbar();
					}
				});
				

			} catch (Exception e) {
				// A local-file failure retries once as a remote stream; a second failure, or a
				// remote failure, sets mHadError, shows a toast and releases the player.
				if (isLocalMedia && !isRemote) {
					//fallback, try remote
					startPlaying(sermon, true);
				} else {
					mHadError = true;
					String toastMsg = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
					mApplication.makeToast(toastMsg);
					stopPlaying();
				}
			}
		}	
		
		/**
		 * Releases the shared player rather than pausing it, so the next start prepares from
		 * scratch.
		 */
		public void stopPlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.releaseMediaPlayer();
		}
		
		public void pausePlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.pauseMediaPlayer();
		}
		
		public void resumePlaying() {
			mApplication.startMediaPlayer();
			mApplication.getNowPlayingSermon().refreshMembers();
		}
		
		/**
		 * The drawable is found by name, so "stop" loads audio_stop. It updates the activity's
		 * play button view, not mTrigger.
		 */
		public void setPlayButton(String state) {
			int resID = mApplication.getResources().getIdentifier("audio_" + state, "drawable", mApplication.getPackageName());
			mImageView.setImageResource(resID);
		}
		
		/**
		 * Hides the play button that sits beside the given text view in the same RelativeLayout
		 * parent.
		 */
		public void hidePlayButton(TextView view) {
			RelativeLayout parentLayout = (RelativeLayout)view.getParent();
			ImageView btn = (ImageView) parentLayout.findViewById(R.id.sermonPlayImageView);
			btn.setVisibility(View.INVISIBLE);
			
		}
		
		
		/**
		 * Fetches the duration remotely when none is known (below 1), then schedules the ticker
		 * after 1000 ms. The cast requires the current activity to be this downloads screen and
		 * throws otherwise.
		 */
		public void updateProgressBar() {
			
			if (mApplication.totalDuration < 1) {
				mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
			}
			
			SFSharedUIMethods.startElapseTimer();
			SFDownloadsActivity topActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
			mApplication.stopUpdateTicker = false;
			topActivity.mHandler.postDelayed(mUpdateElapse, 1000);
		}
    }
    
    /**
     * Handles taps on the play button while Bible audio is loaded; it only toggles between pause
     * and resume and does nothing when Bible audio is not playing.
     */
    public class ListenBibleButtonClickListener implements View.OnClickListener {

		SFApplication mApplication = SFApplication.getInstance();
		Handler mListenerHandler = new Handler();
		boolean mHadError = false;
		ImageView mTrigger;
		SFConfig mConfig;

		public ListenBibleButtonClickListener(ImageView trigger) {
			mTrigger = trigger;
			mConfig = new SFConfig();
		}

		@Override
		public void onClick(View v) {
			try {
				if (mApplication.isBiblePlaying) {
					// Paused resumes and shows the pause icon; playing pauses and shows the play
					// icon.
					if (mApplication.isBiblePlaying && mApplication.isBibleAudioPaused) {
						mApplication.logEvent("bible_audio", "play");
						resumePlaying();
						if (!mHadError) setPlayButton("pause");
						mHadError = false;
					} else if (mApplication.isBiblePlaying && !mApplication.isBibleAudioPaused) {
						mApplication.logEvent("bible_audio", "pause");
						pausePlaying();
						if (!mHadError) setPlayButton("play");
						mHadError = false;
					} 
				} 
			} catch (Exception e) {
				// On failure the toast is shown and stopPlaying clears both Bible flags as well as
				// releasing the player.
				mHadError = true;
				String toastMsg = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
				mApplication.makeToast(toastMsg);
				if (mApplication.getSfMediaPlayer() != null) {
					stopPlaying();
				}
			}
		}
		
		public void stopPlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.isBiblePlaying = false;
			mApplication.isBibleAudioPaused = false;
			mApplication.releaseMediaPlayer();
		}
		
		public void pausePlaying() {
			SFUtil.logSiteEvent("Pause audio");
			// The paused flag is set before the player pauses, so readers of the flag see the new
			// state.
			mApplication.isBibleAudioPaused = true;
			mApplication.pauseMediaPlayer();
		}
		
		public void resumePlaying() {
			mApplication.isBibleAudioPaused = false;
			mApplication.startMediaPlayer();
		}
		
		public void setPlayButton(String state) {
			int resID = mApplication.getResources().getIdentifier("audio_" + state, "drawable", mApplication.getPackageName());
			mImageView.setImageResource(resID);
		}
		
		/**
		 * Same scheduling as the sermon listener; the remote duration lookup uses the now-playing
		 * sermon, and the current activity must be this downloads screen.
		 */
		public void updateProgressBar() {
			if (mApplication.totalDuration < 1) {
				mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
			}
			
			SFSharedUIMethods.startElapseTimer();
			SFDownloadsActivity topActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
			mApplication.stopUpdateTicker = false;
			topActivity.mHandler.postDelayed(mUpdateElapse, 1000);
		}
    }
    
}
