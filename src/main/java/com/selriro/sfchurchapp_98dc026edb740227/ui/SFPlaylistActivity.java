/*
 * Shows the sermons of the current series as a list under a header image and title, and lets a
 * tapped row open a details panel with the sermon's description and download, notes and watch
 * buttons. Nearly all setup runs in onResume, so views, adapter and listeners are rebuilt each
 * time the screen returns. State is shared through the SFApplication singleton: flags such as
 * isSermonDetailsOpen, the current playlist, sermon and section position, and the player's playing
 * and paused flags. Sermon models are filled into mSermons partly on the UI thread and partly by a
 * background thread. A tap triggers animations, and their end callbacks call showSermonDetails or
 * hideSermonDetails.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.LimitedMapCache;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFSeriesListAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFProgressDownload;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;

import java.io.File;
import java.util.HashMap;

/**
 * Fields are mostly assigned in onResume rather than onCreate, so listeners created there read
 * whatever mConfig, mSermons and mCurrentSermon hold at the moment they fire.
 */
public class SFPlaylistActivity extends Activity {
    // Models
    private SFConfig mConfig;
    private SFApplication mApplication;
    private SFSermonSeriesModel mPlaylist;
    /**
     * Same length as mSeriesSectionIds; an entry can be null until the background load or a row
     * tap creates its model.
     */
    private SFSermonModel[] mSermons;
    private SFSermonModel mCurrentSermon;

    /**
     * Index of the last tapped row; setPlayButton uses it to find both the model and the visible
     * row view.
     */
    private int mCurrentPosition;
    // Data
    private SFAppData mAppData;
    private Integer[] mSeriesSectionIds;

    // Views
    private FrameLayout mPlaceholder;
    private TextView mTitle;
    private ImageView mImage;
    private RelativeLayout mSermonDetails;
    private RelativeLayout slideRight;
    private WebView mWebView;
    private ListView mSermonsListView;
    private ListAdapter mAdapter;
    private BitmapFactory.Options mOptions;
    private static LimitedMapCache<String, Bitmap> mBitMapCache;
    private ListView mMainNavList;
    private ImageView mRefreshButton;
    private ImageView mPlaybutton;
    // Gestures
    private GestureDetector mDetector;
    /**
     * One listener instance is attached to both the details panel and the list, so both feed the
     * same gesture detector.
     */
    private View.OnTouchListener mGestureListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sf_playlist_single);

        // Phones are locked to portrait; tablets keep the system orientation behaviour.
        if (!SFConfig.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();

        mDetector = new GestureDetector(this, new SFGestureListener());

        // Every touch is handed to the detector first; only the return value decides whether the
        // view underneath still sees the event.
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motion) {
                mDetector.onTouchEvent(motion);

                // Consume move events only while the sermon details are open
                return motion.getAction() == MotionEvent.ACTION_MOVE && mApplication.isSermonDetailsOpen;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.logScreen("sermons_in_series_list");
        mApplication.setCurrentActivity(this);

        mApplication.currentViewTag = "sermondetail";

        // A section position of -2 closes this screen as soon as it returns; any other value is
        // reset to -1 before the screen is built.
        if (mApplication.currentSectionPosition == -2) {
            finish();
            return;
        }

        mApplication.currentSectionPosition = -1;
        // A fresh config is read on each resume; the colour lookups in the click handlers and in
        // loadInterface depend on it.
        mConfig = new SFConfig();

        mSermonsListView = (ListView)findViewById(R.id.sermons_ListView);


        // The id count sizes mSermons and decides whether the background load is needed.
        mSeriesSectionIds = mAppData.getSermonSectionContentIDForCurrentPlaylist();

        mSermons = new SFSermonModel[mSeriesSectionIds.length];

        // The first 20 sermon models are built on the UI thread so the list shows at once; the
        // rest are filled into the same array by a background thread, so rows past index 19 stay
        // null until it reaches them, and the list is then drawn again. For example, 45 ids give
        // 20 now, then 20 and 5 in the background.
        if (mSeriesSectionIds.length > 20) {
            for (int i = 0; i < 20; i++) {
                mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
            }
            mAdapter = new SFSeriesListAdapter(mApplication, mSermons);
            mSermonsListView.setAdapter(mAdapter);

            // load the remaining sermons in the background
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Starts at index 20 because the UI thread already filled indices 0 to 19.
                        loadSermons(20);
                        // The list adapter may only be refreshed on the main thread, so the redraw
                        // is posted back to it after the whole load completes.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((SFSeriesListAdapter) mAdapter).notifyDataSetChanged();
                            }
                        });
                    } catch (Exception ex) {
                        // On failure the remaining rows stay null; the click handler still builds
                        // a model for any null row it is given.
                        ex.printStackTrace();
                    }
                }
            }).start();
        } else {
            // With 20 ids or fewer, including exactly 20, every model is built here and no thread
            // is started.
            for (int i = 0; i < mSeriesSectionIds.length; i++) {
                mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
            }
            mAdapter = new SFSeriesListAdapter(mApplication, mSermons);
            mSermonsListView.setAdapter(mAdapter);
        }

        // setHeader reads mPlaylist, so it must be assigned before that call.
        mPlaylist = mApplication.getSfCurrentPlaylist();

        mTitle = (TextView)findViewById(R.id.title_textView);
        mImage = (ImageView)findViewById(R.id.header_imageView);

        // Needs mTitle and mImage from the two lines above; for layout 0 it replaces mTitle with a
        // different view.
        setHeader();

        // hideSermonDetails uses this view's height to restore the list, so it must be found
        // before any details can be closed.
        slideRight = (RelativeLayout)findViewById(R.id.slide_right);
        loadInterface();

        // Items to fade in/out
        mSermonDetails = (RelativeLayout)findViewById(R.id.sermon_detals);
        mWebView = (WebView)findViewById(R.id.content_webView);

        // Touch handler for fling action
        mSermonDetails.setOnTouchListener(mGestureListener);
        mSermonsListView.setOnTouchListener(mGestureListener);

        mSermonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long id) {
                // The row index is stored before the model is chosen so that setPlayButton later
                // compares against the same index.
                mCurrentPosition = position;
                // A row the background load has not reached yet gets its model here.
                if (mSermons[position] == null) {
                    mSermons[position] = new SFSermonModel(mSeriesSectionIds[position], mApplication.getSfCurrentPlaylist().mId);
                }
                mCurrentSermon = mSermons[position];
                mApplication.setSfCurrentSermon(mCurrentSermon);

                // When the panel is closed, the list fades out first; only when that animation
                // ends is the panel filled, the tapped row's play icon and date styled, the panel
                // expanded and the list faded back in.
                if (!mApplication.isSermonDetailsOpen) {
                    Animation fadeOut = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            showSermonDetails(position);

                            ImageView playImageView = (ImageView)itemView.findViewById(R.id.sermonPlayImageView);
                            playImageView.setVisibility(View.VISIBLE);

                            TextView playDateTextView = (TextView)itemView.findViewById(R.id.sermonPlayDate);
                            playDateTextView.setTextColor(Color.parseColor("#" + mConfig.mNavColor));

                            // The stop icon appears only when a sermon is playing, its id matches
                            // the tapped sermon, and it is not paused; every other case shows
                            // play.
                            if (mApplication.isSermonPlaying && mCurrentSermon.mId == mApplication.getNowPlayingSermon().mId && mApplication.isSermonPaused == false) {
                                playImageView.setImageResource(R.drawable.audio_stop);
                            } else {
                                playImageView.setImageResource(R.drawable.audio_play);
                            }

                            Animation menuExpandUp = AnimationUtils.loadAnimation(mApplication, R.anim.sf_details_expand_up);
                            mSermonDetails.startAnimation(menuExpandUp);

                            Animation fadeIn = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_in);
                            mSermonsListView.startAnimation(fadeIn);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    mSermonsListView.startAnimation(fadeOut);

                } else {
                    // With the panel already open, any tap closes it rather than switching
                    // sermons, although mCurrentSermon and the app's current sermon have already
                    // been replaced above. The list fades out and hides while the panel collapses,
                    // then reappears once the collapse ends.
                    Animation fadeOut = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            mSermonsListView.setVisibility(View.INVISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    mSermonsListView.startAnimation(fadeOut);

                    Animation menuCollapseUp = AnimationUtils.loadAnimation(mApplication, R.anim.sf_menu_collapse_up);
                    menuCollapseUp.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            hideSermonDetails();

                            mSermonsListView.setVisibility(View.VISIBLE);
                            Animation fadeIn = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_in);
                            mSermonsListView.startAnimation(fadeIn);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    mSermonDetails.startAnimation(menuCollapseUp);

                }
            }
        });

        // Runs after the list and panel are wired, on each resume.
        SFSharedUIMethods.setAudioControls();

        mPlaybutton = (ImageView)this.findViewById(R.id.playcontrol_play_button);
        // The listener reads mPlaybutton when clicked, so the field is set here before any click
        // can arrive.
        mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

        mApplication.didResume(mConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapsing on pause means the screen always comes back with the full list showing.
        if (mApplication.isSermonDetailsOpen) {
            hideSermonDetails();
            mApplication.isSermonDetailsOpen = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: a running full sync blocks it, then an open nav menu
        // is closed, then open details are collapsed, and only then is the screen finished with a
        // slide-out.
        if (mApplication.isDoingFullSync) {
            mApplication.makeToast("Please wait for sync to finish");
        } else {
            if (mApplication.isNavOpen == true) {
                SFSharedUIMethods.closeMenu();
            } else {
                // else if the sermon details is open go back to playlist
                if (mApplication.isSermonDetailsOpen) {
                    hideSermonDetails();
                } else {
                    finish();
                    overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
                }
            }
        }
    }


    /**
     * Shrinks the list to one row's height so the chosen row stays above the details panel. It
     * then shows each action button only if the sermon supports it, and posts the description load
     * and scroll so they run after the new layout.
     */
    public void showSermonDetails(final int pos) {
        mApplication.isSermonDetailsOpen = true;
        ViewGroup.LayoutParams params = mSermonsListView.getLayoutParams();
        params.height = (int) mApplication.getResources().getDimension(R.dimen.sf_sermon_list_item_height);
        mSermonsListView.setLayoutParams(params);

        // Captured as finals because the Runnable posted at the end reads them later.
        final String content = mCurrentSermon.mDescription;
        final HashMap<String, String> envelope = SFUtil.htmlEnvelope();

        final SFSermonModel sermon;
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setAlpha(1);

        // On the tap path this entry is never null, because the click handler creates the model
        // before this method is called.
        sermon = mSermons[pos];

        // if is downloadable audio sermon is not downloaded show the download button
        if (sermon.mIsDownloadable && sermon.mAudioDownloadProgress != 100)
        {
            Drawable buttonFrame = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
            // MULTIPLY tints the rounded frame with the colour chosen to contrast with the nav
            // colour; the notes and watch buttons repeat this styling.
            buttonFrame.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.MULTIPLY));

            CircularProgressButton progressButton = (CircularProgressButton)findViewById(R.id.download_button);
            progressButton.setBackgroundDrawable(buttonFrame);

            progressButton.setTextColor(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
            progressButton.setText(getResources().getString(R.string.button_download));

            progressButton.setSpinningBarColor(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
            progressButton.setBackgroundColor(Color.TRANSPARENT);

            progressButton.setVisibility(View.VISIBLE);



            // Each click builds a new SFProgressDownload bound to this button and sermon. If
            // downloadFile throws, the download is marked with mHadError and a toast shows the
            // network error followed by the exception text.
            progressButton.setOnClickListener(new View.OnClickListener() {
                SFProgressDownload mDownload;
                @Override
                public void onClick(View v) {
                    mApplication.logEvent("series_action", "download");
                    SFUtil.logSiteEvent("Download audio");
                    mDownload = new SFProgressDownload();
                    mDownload.mProgressButton = (CircularProgressButton)v;
                    mDownload.mProgressButton.startAnimation();
                    mDownload.mDownloadType = "sermonaudio";
                    mDownload.mSermon = sermon;

                    try {
                        mDownload.downloadFile(sermon.mAudioUrl);
                    } catch (Exception e) {
                        mDownload.mHadError = true;
                        String message = mApplication.getString(R.string.network_error) + e.getLocalizedMessage();
                        SFApplication.makeToast(message);
                    }

                }
            });
        }

        // Notes are offered only when the URL is neither null nor empty.
        if (sermon.mNotesUrl != null && !sermon.mNotesUrl.equals("")) {

            Drawable buttonFrame = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
            buttonFrame.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.MULTIPLY));

            final CircularProgressButton progressButton = (CircularProgressButton)findViewById(R.id.notes_button);
            progressButton.setBackgroundDrawable(buttonFrame);

            progressButton.setTextColor(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
            progressButton.setText(getResources().getString(R.string.button_notes));
            progressButton.setBackgroundColor(Color.TRANSPARENT);
            progressButton.setVisibility(View.VISIBLE);

            progressButton.setOnClickListener(new View.OnClickListener() {
                SFProgressDownload mDownload;
                ProgressBar mProgressBar;
                @Override
                public void onClick(View v) {

                    mApplication.logEvent("series_action", "notes");
                    SFUtil.logSiteEvent("Sermon notes");


                    mApplication.logScreen("notes");

                    // download the notes if they are not stored locally yet
                    if (sermon.mNotesLocation.length() < 1) {
                        mDownload = new SFProgressDownload();
                        mDownload.mProgressButton = (CircularProgressButton)v;
                        mDownload.mDownloadType = "sermonnotes";
                        mDownload.mSermon = sermon;
                        try {
                            mDownload.downloadFile(sermon.mNotesUrl);
                        } catch (Exception e) {
                            mDownload.mHadError = true;
                            String message = mApplication.getString(R.string.network_error) + e.getLocalizedMessage();
                            SFApplication.makeToast(message);
                        }
                    } else {
                        mApplication.showNotesFile(mConfig.mCustomAssetPath + sermon.mNotesLocation);

                    }
                }
            });

        }

        // Watch is offered only for a non-null, non-empty video URL and hands that URL straight to
        // the application.
        if (sermon.mVideoUrl != null && !sermon.mVideoUrl.equals("")) {
            Drawable buttonFrame = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
            buttonFrame.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.MULTIPLY));
            CircularProgressButton progressButton = (CircularProgressButton)findViewById(R.id.watch_button);
            progressButton.setBackgroundDrawable(buttonFrame);
            progressButton.setTextColor(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
            progressButton.setText(getResources().getString(R.string.button_watch));
            progressButton.setBackgroundColor(Color.TRANSPARENT);
            progressButton.setVisibility(View.VISIBLE);

            progressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApplication.logEvent("series_action", "watch");
                    SFUtil.logSiteEvent("Watch sermon");
                    mApplication.logScreen("watch");
                    mApplication.launchVideo(sermon.mVideoUrl);
                }
            });

        }

        mSermonsListView.post(new Runnable() {
            @Override
            public void run() {
                // The description is wrapped between the envelope's head and tail parts and loaded
                // as UTF-8 HTML with no base URL.
                mWebView.loadDataWithBaseURL(null,
                        envelope.get("head") + content + envelope.get("tail"),
                        "text/html; charset=UTF-8", null, null);
                // Scrolls the tapped row to the top of the now one-row-high list.
                mSermonsListView.setSelection(pos);
                mSermonDetails.invalidate();
            }
        });
    }


    /**
     * Restores the list to the full height of the slide_right container and clears the shared open
     * flag and the web view. It hides the three action buttons and returns the play icon and date
     * text to their closed look.
     */
    public void hideSermonDetails() {

        ViewGroup.LayoutParams params = mSermonsListView.getLayoutParams();
        params.height = slideRight.getHeight();
        mSermonsListView.setLayoutParams(params);
        mApplication.isSermonDetailsOpen = false;
        mWebView.loadUrl("");
        findViewById(R.id.download_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.notes_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.watch_button).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.sermonPlayImageView)).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.sermonPlayDate)).setTextColor(Color.WHITE);
    }

    /**
     * Builds the header button handlers: "opennav" finishes this screen with a right slide, and
     * "listennav" closes an open nav menu before starting the downloads screen. Any other action
     * string does nothing.
     */
    private View.OnClickListener navItemListener(final String action) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (action.equals("opennav")) {
                    finish();
                    overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
                } else if (action.equals("listennav")) {
                    if (mApplication.isNavOpen == true) {
                        SFSharedUIMethods.closeMenu();
                    }
                    Intent downloadsIntent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(downloadsIntent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right,
                            R.anim.sf_activity_slideout_left);
                }
            }
        };
    }

    /**
     * Toggles the shared media player based on its current isPlaying state and swaps the header
     * icon between play and pause. It then updates the Bible or sermon pause flags; for sermons it
     * also calls setPlayButton so the open row's icon matches.
     */
    private View.OnClickListener audioControlsListener(final String action) {
        return new View.OnClickListener() {
            public void onClick(View v) {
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
                            setPlayButton();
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
                            setPlayButton();
                        }
                    }
                }
            }
        };
    }

    /**
     * Acts only while details are open and the app's current sermon is the very same object as the
     * tapped row's model, so a sermon started elsewhere leaves the row alone.
     */
    public void setPlayButton() {
        if (mApplication.isSermonDetailsOpen && mApplication.getSfCurrentSermon() == mSermons[this.mCurrentPosition]) {

            String playIcon;

            if (mApplication.isSermonPlaying) {
                if (mApplication.isSermonPaused == false) {
                    // A sermon that is playing and not paused shows stop; paused or not playing
                    // shows play.
                    playIcon = "stop";
                } else {
                    playIcon = "play";
                }
            } else {
                playIcon = "play";
            }

            // Converts the adapter position to a child index of the visible rows; for example,
            // position 12 with first visible position 10 gives child 2.
            View currentSermonRow = mSermonsListView.getChildAt(this.mCurrentPosition - mSermonsListView.getFirstVisiblePosition());
            // The drawable is looked up by name, so playIcon must match an existing audio_
            // resource.
            int icon = mApplication.getResources().getIdentifier("audio_" + playIcon, "drawable", mApplication.getPackageName());
            ((ImageView)currentSermonRow.findViewById(R.id.sermonPlayImageView)).setImageResource(icon);
            currentSermonRow.refreshDrawableState();
        }
    }

    /**
     * Styles the nav header with a local config, wires the nav buttons and menu, and sets up the
     * refresh control, whose tint uses the mConfig field set earlier in onResume.
     */
    private void loadInterface() {
        SFConfig config = new SFConfig();
        // Navigation menu setup
        ((LinearLayout)findViewById(R.id.navMenuContainer)).setBackgroundColor(Color.parseColor("#" + config.mNavColor));
        ((TextView)findViewById(R.id.navMenuTitle)).setText(config.mAppTitle);

        // Navigation call to actions
        ((ImageButton)findViewById(R.id.openMenuImageButton)).setOnClickListener(navItemListener("opennav"));
        ((ImageButton)findViewById(R.id.openListenImageButton)).setOnClickListener(navItemListener("listennav"));

        // Navigation main menu setup
        mMainNavList = (ListView)findViewById(R.id.mainNavListView);

        SFNavMenuAdapter adapter = mApplication.getInstance().getSfNavMenuAdapter();
        // The tap handler comes from the shared nav adapter and is given this activity.
        mMainNavList.setOnItemClickListener(adapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        // refresh / sync
        mRefreshButton = (ImageView)findViewById(R.id.refreshArrows);

        int refreshButtonColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(refreshButtonColor, PorterDuff.Mode.MULTIPLY);

        // holding the button longer than five seconds triggers a full refresh
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last press; it lives in the listener, so each new press overwrites it.
            long then = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on press is what makes the matching release reach this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long now = System.currentTimeMillis();
                    // The comparison is strict: a 6000 ms hold runs a full refresh, while exactly
                    // 5000 ms or less runs a normal refresh.
                    if (now - then > 5000) {
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }
                    return false;
                }
                return false;
            }
        });

        // If a sync is already running when the screen is built, the refresh arrows start
        // animating at once.
        if (mApplication.isSyncing) {
            SFSharedUIMethods.animateRefresh();
        }
    }


    /**
     * Sets 10 dp of top and bottom padding and the close icon on the menu button; "opennav" on
     * this button finishes the screen.
     */
    private void layoutSetup() {
        ImageButton openNavButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        openNavButton.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10));
        openNavButton.setImageResource(R.drawable.sf_control_x_regular);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector also sees touches that no child view consumed, before the default handling
        // runs.
        mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    // Header setup
    private void setHeader() {

        int layout = mAppData.getLayout(mApplication.currentPlaylistPosition);
        boolean enabledTitle = mAppData.getIsTitleEnabled(mApplication.currentPlaylistPosition);

        // Must run before the title rules, because layout 0 switches mTitle to a different text
        // view.
        setupHeaderImage(layout);

        File file = new File(mConfig.mCustomAssetPath + mPlaylist.mThumbnail);
        mOptions = SFUtil.commonImgOpt();

        String headerTitle;

        if (mPlaylist != null) {
            headerTitle = SFUtil.stripHtml(mPlaylist.mShowSeriesTitle).toString();
            // Text Title
            if (mTitle != null) {
                // The title shows when it is non-empty and either enabled, the layout is 1, or the
                // layout is 0 with no thumbnail; otherwise it is removed from layout.
                if (!headerTitle.equals("") && enabledTitle) {
                    mTitle.setText(headerTitle);
                    mTitle.setVisibility(View.VISIBLE);
                } else if (!headerTitle.equals("") && (layout == 1)) {
                    mTitle.setText(headerTitle);
                    mTitle.setVisibility(View.VISIBLE);
                } else if (layout == 0 && !headerTitle.equals("") && mPlaylist.mThumbnail.length() < 1) {
                    mTitle.setText(headerTitle);
                    mTitle.setVisibility(View.VISIBLE);
                } else {
                    mTitle.setVisibility(View.GONE);
                }
            }

            // Header Image
            if (mPlaylist.mThumbnail.length() > 0  && file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), mOptions);
                mImage.setImageBitmap(bitmap);
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setImageBitmap(null);
                mImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds models in blocks of 20 and recurses with the next offset until fewer than 21 remain.
     * For 61 ids starting at 20, it fills 20 to 39, then 40 to 59, then just 60. For exactly 40
     * ids, the remaining 20 are filled by the else branch.
     */
    private void loadSermons(final int offset) {
        if (mSeriesSectionIds.length - offset > 20) {
            int j = offset;
            for (int i = offset; i < offset + 20; i++) {
                mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
                j++;
            }
            loadSermons(j);
        } else {
            for (int i = offset; i < mSeriesSectionIds.length; i++) {
                mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
            }
        }
    }
    /**
     * Layout 0 hides the default title and switches to the gamut_title view. Layout 1 makes the
     * image square, and layout 2 makes it 1.33 times as wide as it is high; both set 20 dp top and
     * 10 dp bottom margins. The return value is always null.
     */
    private View setupHeaderImage(int layout) {
        if (layout == 0) {
            mTitle.setVisibility(View.GONE);
            mTitle = (TextView)findViewById(R.id.gamut_title);

        } else if (layout == 1) {
            // square image
            ViewGroup.LayoutParams params = mImage.getLayoutParams();
            // Width copies the existing height, so the height from the layout file decides the
            // square's size.
            params.width = params.height;
            mImage.setLayoutParams(params);
            ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams) mImage.getLayoutParams();
            marginParams.topMargin = mApplication.getDP(20);
            marginParams.bottomMargin = mApplication.getDP(10);
            mImage.setLayoutParams(params);
        } else if (layout == 2) {
            // resize the image..
            ViewGroup.LayoutParams params = mImage.getLayoutParams();
            // The product is truncated toward zero; a height of 150 gives 199.5 and so a width of
            // 199.
            params.width = (int) (float) (params.height * 1.33);
            mImage.setLayoutParams(params);
            ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams) mImage.getLayoutParams();
            marginParams.topMargin = mApplication.getDP(20);
            marginParams.bottomMargin = mApplication.getDP(10);
            mImage.setLayoutParams(params);
        }
        return null;
    }

}
