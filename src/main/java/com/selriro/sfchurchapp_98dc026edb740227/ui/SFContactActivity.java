/*
 * Shows one Connect section. onResume looks up the section's metadata from the application by its
 * current connect position, loads the section's HTML into a WebView inside a shared envelope, and
 * enables or dims four contact buttons depending on whether each has a value. The application
 * object holds shared state (nav open, font size, sync flags, media player) that this activity
 * reads and updates, and SFSharedUIMethods carries out the menu, refresh and audio actions.
 * Touches on the WebView and the slide strip feed a GestureDetector backed by SFGestureListener. A
 * long press opens a text-size picker whose choices store a new font size and reload the content.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import io.sentry.Sentry;

import java.util.HashMap;

public class SFContactActivity extends Activity {

	private ImageView mRefreshButton;
	private ListView mMainNavList;
	private SFConfig mConfig;
	private WebView mWebView;
	private ImageView mPlaybutton;
	private View.OnTouchListener mGestureListener;
	private GestureDetector mDetector;
	private RelativeLayout mTextSizeContainer;
	private TextView mCurrentTextSizeUnderline;
	/**
	 * Tracks whether the text-size picker is showing, so that back closes the picker before it
	 * closes the activity.
	 */
	private boolean mIsSizePickerOpen;
	private TextView mTextSmall;
	private TextView mTextMedium;
	private TextView mTextLarge;
	private RelativeLayout mSlideRight;
	private SFApplication mApplication;
	/**
	 * Metadata of the current Connect section, keyed by names such as content, facebook, twitter,
	 * email and phone; set in onResume and read by setContent, setupButtons and simpleTapHandler.
	 */
	private HashMap<String, String> mConnectMeta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_contact_base);

		// Phones are locked to portrait; tablets keep whatever orientation the system chooses.
		if (!SFConfig.isTablet()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mApplication = SFApplication.getInstance();

		mDetector = new GestureDetector(this, new SFGestureListener());
		// A shared touch listener that passes every event to the detector; it is attached to the
		// slide strip and the WebView so swipes over them reach SFGestureListener.
		mGestureListener = (
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mDetector.onTouchEvent(event);
				}
			}
		);
		mIsSizePickerOpen = false;
		SFUtil.logSiteEvent("Opened " + "Connect");
	}

    @Override
    protected void onResume() {
        super.onResume();

		mApplication.logScreen("connect");
        mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "contact";
		// With a connect position of -2 the activity closes at once, before any metadata lookup or
		// view binding.
		if (mApplication.currentConnectPosition == -2) {
			this.finish();
			return;
		}
		mApplication.currentSectionPosition = mApplication.currentConnectPosition;
		mConfig = new SFConfig();
		// An out-of-range position stops setup here: the error is reported to Sentry and a sync is
		// forced, and the views below are left unbound for this resume.
		try {
			mConnectMeta = mApplication.getSFConnectContentMeta(mApplication.currentConnectPosition);
		} catch (ArrayIndexOutOfBoundsException e) {
			Sentry.capture("Workaround onResume ContactActivity Invalid Array");
			mApplication.forceSyncScreen();
			return;
		}
		// Must come after mConfig is assigned, because loadInterface reads it to tint the refresh
		// icon.
		loadInterface();

		mSlideRight = (RelativeLayout) findViewById(R.id.slide_right);
		mSlideRight.setOnTouchListener(mGestureListener);

		/** WebView **/
		mWebView = (WebView)findViewById(R.id.connect_webView);
		// Returning false leaves the long press unconsumed, so the WebView's own long-press
		// handling still runs after the picker is shown.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mTextSizeContainer.setVisibility(View.VISIBLE);
				mIsSizePickerOpen = true;
				return false;
			}
		});

		/** Text Size **/
		mTextSmall = (TextView)findViewById(R.id.size_small);
		mTextMedium = (TextView)findViewById(R.id.size_medium);
		mTextLarge = (TextView)findViewById(R.id.size_large);
		mTextSmall.setOnClickListener(settingsListener("size_small"));
		mTextMedium.setOnClickListener(settingsListener("size_medium"));
		mTextLarge.setOnClickListener(settingsListener("size_large"));

		// setContent reads mConnectMeta and mWebView, so it has to follow both assignments above.
		setContent();
		setupButtons();

		// The long-press listener only reads this container when a press happens, and by then it
		// has been assigned here.
		mTextSizeContainer = (RelativeLayout) findViewById(R.id.size_container);
		setTextSizeUnderline();

		SFSharedUIMethods.setAudioControls();
		mPlaybutton = (ImageView)findViewById(R.id.playcontrol_play_button);
		mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

        setContent();
        // Hands the freshly built config to the application once the screen has been set up.
        mApplication.didResume(mConfig);
    }


	/**
	 * size_small picks the first underline and size_large the third; any other stored value,
	 * including size_medium, picks the second. The chosen view is kept so a later size choice can
	 * hide it.
	 */
	private void setTextSizeUnderline() {
		if (mApplication.getFontSize().equals("size_small")){
			mCurrentTextSizeUnderline = (TextView)findViewById(R.id.size_underline1);
			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		}
		else if(mApplication.getFontSize().equals("size_large")) {
			mCurrentTextSizeUnderline = (TextView)findViewById(R.id.size_underline3);
			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		}
		else {
			mCurrentTextSizeUnderline = (TextView)findViewById(R.id.size_underline2);
			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the current underline, stores the new size in the application, shows the matching
	 * underline, reloads the HTML and closes the picker. An action that is none of the three names
	 * leaves the font unchanged, re-shows the old underline and still closes the picker.
	 */
	private OnClickListener settingsListener(final String action) {
		return new OnClickListener() {
			@Override
			public void onClick(View view) {

				mCurrentTextSizeUnderline.setVisibility(View.INVISIBLE);
				if (action.equals("size_small")){
					mApplication.setFontSize("size_small");
					mCurrentTextSizeUnderline = (TextView)findViewById(R.id.size_underline1);
				}
				else if(action.equals("size_medium")){
					mApplication.setFontSize("size_medium");
					mCurrentTextSizeUnderline = (TextView)findViewById(R.id.size_underline2);
				}
				else if(action.equals("size_large")) {
					mApplication.setFontSize("size_large");
					mCurrentTextSizeUnderline = (TextView)findViewById(R.id.size_underline3);
				}

				mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
                setContent();
				mTextSizeContainer.setVisibility(View.GONE);
				mIsSizePickerOpen = false;
			}
		};
	}

    /**
     * Toggles the shared media player: while it is playing it pauses and shows the play icon,
     * otherwise it starts and shows the pause icon. The Bible and sermon paused flags follow only
     * when that source is marked as playing, and only Bible audio logs an event.
     */
    private OnClickListener audioControlsListener(final String action) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action.equals("playbutton")){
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
	@Override
	public void onBackPressed () {
		// Each press undoes one layer in order: it is refused during a full sync, then closes the
		// nav menu, then the size picker, and only then leaves the activity.
		if (mApplication.isDoingFullSync) {
			mApplication.makeToast("Please wait for sync to finish");
			return;
		}

		if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
			return;
		}

		if (mIsSizePickerOpen) {
			mTextSizeContainer.setVisibility(View.GONE);
			mIsSizePickerOpen = false;
			return;
		}

		this.finish();
		// Runs right after finish so the closing screen slides out to the right.
		overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	}

	/**
	 * opennav toggles the nav menu. listennav closes the menu if it is open and then opens
	 * SFDownloadsActivity. Any other action does nothing.
	 */
	private OnClickListener navItemListener(final String action) {

			return new OnClickListener() {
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
						// The intent's context is the application's current activity, which
						// onResume set to this activity.
						Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
					}
				}
			};
	}

	private void loadInterface() {
		SFConfig config = new SFConfig();

		/** Background color, etc */
		LinearLayout menuContainer = ((LinearLayout)findViewById(R.id.navMenuContainer));
		// mNavColor is used as hex digits after a leading #; Color.parseColor throws
		// IllegalArgumentException if the result is not a valid colour.
		menuContainer.setBackgroundColor(Color.parseColor("#" + config.mNavColor));

		/** Title */
		TextView navMenuTitle = ((TextView)findViewById(R.id.navMenuTitle));
		navMenuTitle.setText(config.mAppTitle);

		/**Open menu button */
		((ImageButton)findViewById(R.id.openMenuImageButton)).setOnClickListener(navItemListener( "opennav"));
		((ImageButton)findViewById(R.id.openListenImageButton)).setOnClickListener(navItemListener( "listennav"));

		/** Nav menu list */
		mMainNavList = (ListView)findViewById(R.id.mainNavListView);
		SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
		mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));

		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

		layoutSetup();
		mRefreshButton = ((ImageView)findViewById(R.id.refreshArrows));
		// Tints the refresh arrows with the font colour chosen for the nav colour, multiplied over
		// the icon.
		int filter = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(filter, PorterDuff.Mode.MULTIPLY);
		// A press held longer than five seconds triggers a full refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last ACTION_DOWN in milliseconds, kept by this listener instance between
			// events.
			long then = 0;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() ==  MotionEvent.ACTION_DOWN) {
					this.then = System.currentTimeMillis();
					// Consuming the down event is what lets this view receive the matching
					// ACTION_UP.
					return true;
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
					long now = System.currentTimeMillis();
					// Example: a down at 1000 and an up at 7000 give 6000 ms, which is over 5000,
					// so a full refresh runs; an up at 5000 gives 4000 ms and an ordinary refresh.
					if ((now - then) > 5000) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});

		// If a sync is already running when the screen is built, the refresh icon starts animating
		// to match.
		if (SFApplication.getInstance().isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}

	private void layoutSetup() {
		ImageButton openMenuImageButton = (ImageButton)findViewById(R.id.openMenuImageButton);
		openMenuImageButton.setBackgroundResource(R.drawable.openmenu);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches that no child view handles also feed the detector, so a swipe anywhere can open
		// or close the menu; the detector's result is not used.
		mDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	private void setContent() {
		// A section without a content key renders as an empty body inside the envelope.
		String html_body = mConnectMeta.containsKey("content") ? mConnectMeta.get("content") : "";
        HashMap<String, String> envelope = SFUtil.htmlEnvelope();
        String html = envelope.get("head") + html_body + envelope.get("tail");
		mWebView.loadDataWithBaseURL(null, html,"text/html; charset=UTF-8", null, null);
		mWebView.setAlpha(1f);
		// Re-attaching the gesture listener on each load keeps swipes over the WebView routed to
		// the detector.
		mWebView.setOnTouchListener(mGestureListener);
	}

	private void setupButtons() {
		SFConfig config = new SFConfig();
		String sfNavColor = "#ff" + config.mNavColor;
		int sfNavColorValue = Color.parseColor(sfNavColor);
		ImageView sfFacebookImageView = (ImageView) findViewById(R.id.sfFacebookImageView);
		ImageView sfTwitterImageView = (ImageView)findViewById(R.id.sfTwitterImageView);
		ImageView sfEmailImageView = (ImageView)findViewById(R.id.sfEmailImageView);
		ImageView sfPhoneImageView = (ImageView)findViewById(R.id.sfPhoneImageView);

		ImageView[] buttonViews = { sfFacebookImageView, sfTwitterImageView, sfEmailImageView, sfPhoneImageView };
		// Indexes line up with buttonViews: facebook, twitter, email, phone.
		String[] buttonData = { "", "", "", ""};
		// If reading the map throws, the trace is printed and any entries not yet filled keep
		// their empty default, which dims those buttons.
		try {
			buttonData[0] = mConnectMeta.get("facebook");
			buttonData[1] = mConnectMeta.get("twitter");
			buttonData[2] = mConnectMeta.get("email");
			buttonData[3] = mConnectMeta.get("phone");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < buttonViews.length; i++) {
			buttonViews[i].setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
			// A missing or empty value dims the button to 30% opacity and makes it unclickable;
			// otherwise the button is fully opaque and clickable.
			if (buttonData[i] == null || buttonData[i].length() < 1) {
				buttonViews[i].setAlpha(0.3f);
				buttonViews[i].setClickable(false);
			} else {
				buttonViews[i].setAlpha(1.0f);
				buttonViews[i].setClickable(true);
			}
		}
	}

	/**
	 * Maps the tapped view's id to a tag; ids not in the map become unknown. Logo tags open an
	 * outside web page, and the four contact tags launch an intent built from the matching
	 * metadata value.
	 */
	public void simpleTapHandler(View view) {
		int viewId = view.getId();
		String viewTag = simpleTagsForViews().get(viewId);
		if (viewTag == null) {
			viewTag = "unknown";
		}
		if (viewTag == "sfImage" || viewTag == "sfFrame") {
            mApplication.logEvent("leave_app", "vendor");
            SFUtil.logSiteEvent("Launch " + "Vendor");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/category/church-websites.html")));
			return;
		}

		if (viewTag == "sfAppImage" || viewTag == "sfAppFrame") {
            mApplication.logEvent("leave_app", "vendor");
            SFUtil.logSiteEvent("Launch " + "Vendor App");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/category/church-app.html")));
			return;
		}
		// The tag doubles as the metadata key; a missing value, which includes the unknown tag,
		// ends the tap with no action.
		String sfConnectData = mConnectMeta.get(viewTag);
		if (sfConnectData == null) {
			return;
		}
		if (viewTag == "facebook") {
            mApplication.logEvent("leave_app", "facebook");
            SFUtil.logSiteEvent("Launch " + viewTag);
			startActivity(SFUtil.getFacebookIntent(sfConnectData.trim(), this));
		} else if (viewTag == "twitter") {
            mApplication.logEvent("leave_app", "twitter");
            SFUtil.logSiteEvent("Launch " + viewTag);
			Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sfConnectData.trim()));
			startActivity(twitterIntent);
		} else if (viewTag == "email") {
            mApplication.logEvent("leave_app", "email");
            SFUtil.logSiteEvent("Launch email");
            // Opens a chooser over apps that handle the mailto URI, titled with the upper-cased
            // send_email string.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + sfConnectData)),
                    this.getString(R.string.send_email).toUpperCase()));
		} else if (viewTag == "phone") {
            mApplication.logEvent("leave_app", "phone");
            SFUtil.logSiteEvent("Launch phone");
            // ACTION_DIAL only fills the dialler with the trimmed number; the user still places
            // the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sfConnectData.trim())));
        }
	}

	/**
	 * Builds a new map on each call, from view ids to the tags that simpleTapHandler uses to pick
	 * an action and, for the contact buttons, as metadata keys.
	 */
	private static HashMap<Integer, String> simpleTagsForViews() {
		HashMap<Integer, String> tagMap = new HashMap<Integer, String>();
		tagMap.put(R.id.sfFacebookImageView, "facebook");
		tagMap.put(R.id.sfTwitterImageView, "twitter");
		tagMap.put(R.id.sfEmailImageView, "email");
		tagMap.put(R.id.sfPhoneImageView, "phone");

		tagMap.put(R.id.sfLogoFrame, "sfFrame");
		tagMap.put(R.id.sfLogoFrame, "sfFrame");

		tagMap.put(R.id.sfButtonRelativeLayout, "sfAppFrame");
		tagMap.put(R.id.sfLogoImageView, "sfAppImage");

		return tagMap;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While a full sync runs, every touch is consumed here before it reaches any view.
		if (mApplication.isDoingFullSync) {
			// this will disable the touch
			return true;
		}
		// this will enable the touch
		super.dispatchTouchEvent(ev);
		return false;
	}

}
