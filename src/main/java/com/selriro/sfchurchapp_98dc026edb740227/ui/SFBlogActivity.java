/*
 * Shows the post the application holds as current: a header image, the title, the date and the
 * HTML body. onCreate runs once and sets up the window, the orientation lock and a gesture
 * detector. The per-visit work happens in onResume, which needs mConfig set before setHeader and
 * loadInterface run. It registers the screen as current, fills the header, wires the nav menu and
 * refresh arrows, loads the body into the WebView and hooks the shared play control. While a full
 * sync runs, touches and back are blocked; the play button toggles the shared player whether it
 * holds bible or sermon audio.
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
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFImageLoader;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFPostModel;

import java.io.File;
import java.util.HashMap;

/**
 * Detail screen of the post stored as the application's current post: header image, title, date
 * and the HTML body.
 */
public class SFBlogActivity extends Activity {
    // Models
    private SFConfig mConfig;
    /**
     * Shared application singleton that holds the current post, the nav and sync flags and the
     * media player used on every screen.
     */
    private SFApplication mApplication;
    private SFPostModel mPost;

    // Views
    private TextView mTitle;
    private TextView mDate;
    private ImageView mImage;
    private WebView mWebView;
    private ListView mMainNavList;
    private ImageView mRefreshButton;
    /**
     * Play control of the shared playback bar; audioControlsListener swaps its icon between play
     * and pause.
     */
    private ImageView mPlaybutton;
    // Gestures
    private GestureDetector mDetector;
    /**
     * Gives the WebView's touches to mDetector, because touches a view handles never reach the
     * activity's onTouchEvent.
     */
    private View.OnTouchListener mGestureListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sf_blog_single);

        if (!SFConfig.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();

        mDetector = new GestureDetector(this, new SFGestureListener());

        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motion) {
                return mDetector.onTouchEvent(motion);
            }
        };

        SFUtil.logSiteEvent("Opened Post");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.logScreen("post");
        mApplication.setCurrentActivity(this);

        mApplication.currentViewTag = "postdetail";

        // A post position of -2 (set by restartApp) closes this screen at once.
        if (mApplication.currentPostPosition == -2) {
            finish();
            return;
        }

        // No nav section is selected while a single post shows.
        mApplication.currentSectionPosition = -1;
        mConfig = new SFConfig();

        // Read again on every resume, so coming back after another post became current shows that
        // post.
        mPost = mApplication.getSfCurrentPost();

        mTitle = (TextView)findViewById(R.id.title_textView);
        mDate = (TextView)findViewById(R.id.date_textView);
        mImage = (ImageView)findViewById(R.id.header_imageView);
        mWebView = (WebView)findViewById(R.id.content_webView);

        // setHeader builds the thumbnail path from mConfig, so it must run after mConfig is set
        // above.
        setHeader();

        // loadInterface also reads mConfig for the refresh button tint.
        loadInterface();

        HashMap<String, String> envelope = SFUtil.htmlEnvelope();
        // The post body goes between the envelope's head and tail parts. With a null base URL, the
        // WebView gets the HTML as a string and not from a page address.
        mWebView.loadDataWithBaseURL(null, envelope.get("head") + mPost.mContent + envelope.get("tail"),
                "text/html; charset=UTF-8", null, null);
        mWebView.setOnTouchListener(mGestureListener);

        // The shared playback bar is prepared before its play control gets this screen's listener
        // below.
        SFSharedUIMethods.setAudioControls();

        mPlaybutton = (ImageView)this.findViewById(R.id.playcontrol_play_button);
        mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

        // Reports the resume with the config built for this visit, after all views are wired.
        mApplication.didResume(mConfig);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a full sync; otherwise it first closes the nav menu, and only
        // then leaves the screen.
        if (mApplication.isDoingFullSync) {
            SFApplication.makeToast("Please wait for sync to finish");
            return;
        }

        if (mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
            return;
        }

        finish();
        overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
    }

    private View.OnClickListener navItemListener(final String action) {
        return new View.OnClickListener() {
            // The same factory serves both nav buttons; the action string passed in picks the
            // branch.
            public void onClick(View v) {
                // On this screen the menu button is the X close button.
                if (action.equals("opennav")) {
                    finish();
                    overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
                } else if (action.equals("listennav")) {
                    if (mApplication.isNavOpen) {
                        SFSharedUIMethods.closeMenu();
                    }
                    Intent downloadsIntent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(downloadsIntent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
                }
            }
        };
    }

    private View.OnClickListener audioControlsListener(final String action) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (action.equals("playbutton")) {
                    // The player's live state picks the toggle, not the bible or sermon flags.
                    // Those flags are only kept in step afterwards, and each is checked on its
                    // own.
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
                        // Resumes the shared player and shows the pause icon; a loaded bible or
                        // sermon track is then marked as not paused.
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

        // The nav adapter is shared by the application, so tap handling is bound to this activity
        // each time the screen resumes.
        SFNavMenuAdapter adapter = mApplication.getSfNavMenuAdapter();
        mMainNavList.setOnItemClickListener(adapter.handleTap(this));
        mMainNavList.setAdapter(adapter);

        layoutSetup();

        // refresh / sync
        mRefreshButton = (ImageView)findViewById(R.id.refreshArrows);

        // The arrows use mConfig from onResume, not the local config above; both are built the
        // same way.
        int refreshButtonColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(refreshButtonColor, PorterDuff.Mode.MULTIPLY);

        // holding the button longer than five seconds triggers a full refresh
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN. Returning true on down keeps the gesture coming to
            // this listener, so ACTION_UP arrives. For example, a 6000 ms hold gives 6000 > 5000
            // and a full refresh, while exactly 5000 ms gives a plain refresh.
            long then = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - then > 5000) {
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        SFSharedUIMethods.refresh();
                    }
                }
                return false;
            }
        });

        if (mApplication.isSyncing) {
            SFSharedUIMethods.animateRefresh();
        }
    }

    private void layoutSetup() {
        ImageButton openNavButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        // On this screen the menu button shows an X icon with 10 dp of top and bottom padding and
        // none at the sides.
        openNavButton.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10));
        openNavButton.setImageResource(R.drawable.sf_control_x_regular);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * While a full sync runs, returning true swallows every touch. Otherwise the touch is
     * dispatched as usual, but false is returned whatever the views did with it.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (mApplication.isDoingFullSync) {
            return true;
        }
        super.dispatchTouchEvent(e);
        return false;
    }

    // Header setup: title, date and the thumbnail when its file is on the device.
    private void setHeader() {
        // With an empty thumbnail this path names only the asset folder, so the test below checks
        // the length as well as exists().
        File file = new File(mConfig.mCustomAssetPath + mPost.mThumbnail);

        // The title is stored with markup, so tags are stripped before it is shown as plain text.
        mTitle.setText(SFUtil.stripHtml(mPost.mTitle).toString());
        mDate.setText(mPost.mShowDate);

        if (mPost.mThumbnail.length() > 0 && file.exists()) {
            new SFImageLoader().loadImage(file.getAbsolutePath(), mImage);
            mImage.setVisibility(View.VISIBLE);
        } else {
            // Clears any bitmap from an earlier visit, since the same views are refilled on each
            // resume.
            mImage.setImageBitmap(null);
            mImage.setVisibility(View.GONE);
        }
    }
}
