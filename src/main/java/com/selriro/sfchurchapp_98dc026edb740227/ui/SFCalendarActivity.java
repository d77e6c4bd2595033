/*
 * Shows one month of events as a grid, with arrows that step between minimum and maximum months
 * held on the shared SFApplication object, plus overlay panels for a day's event list and a single
 * event's details. onCreate only sets the window, orientation and gesture detector. onResume does
 * the real setup every time the screen appears: it may finish at once, otherwise it reloads event
 * data, binds views, rebuilds the month through loadCalendar, then wires the nav menu, refresh
 * button and audio controls. Changing months hides both arrows, shifts mCalendar and reloads, and
 * checkMinMaxMonth shows again whichever arrows are still in range. Back presses unwind state in a
 * fixed order: sync notice, nav menu, details, list, then exit.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFEventAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFMonthAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFCalendarEventModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFMonthModel;

import java.util.Calendar;
import java.util.Locale;

public class SFCalendarActivity extends Activity {

	/**
	 * Month on display; nextMonth and prevMonth change it in place and loadCalendar reads it, and
	 * onResume resets it to today.
	 */
	private Calendar mCalendar;
	/**
	 * Rebuilt by each loadCalendar call; onResume reads its mPreMonthDays right after the first
	 * build to place the active day.
	 */
	private SFMonthModel mMonthModel;

	private GridView mGridviewCalendar;
	public SFMonthAdapter mMonthAdapter;
	public SFEventAdapter mEventAdapter;
	private TextView mTextViewMonth;

	private ImageView mNextMonth;
	private ImageView mPrevMonth;
	private ImageView mCloseEventList;
	private ImageView mCloseEventDetails;

	/**
	 * Public open flags; onBackPressed checks details before the list, so when both are open the
	 * details panel closes first.
	 */
	public RelativeLayout mEventListContainer;
	private ListView mEventList;
	public boolean mIsEventListOpen;

	private RelativeLayout mEventDetailsContainer;
	private TextView mEventDetailsTitle;
	private TextView mEventDetailsDate;
	private TextView mEventDetailsDescription;
	private TextView mEventDetailsLocation;
	public boolean mIsEventDetailsOpen;

	private View.OnTouchListener mGestureListener;
	private GestureDetector mDetector;
	private SFApplication mApplication;
	private SFAppData mAppData;
	/**
	 * Empty after onCreate; onResume replaces it with SFAppData's event data before any month
	 * model is built from it.
	 */
	private String mEventData;
	private SFConfig mConfig;

	private ListView mMainNavList;
	private ImageView mPlaybutton;

	private ImageView mRefreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, since Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_calendar_base);

		// Phones are locked to portrait; tablets keep free rotation.
		if (!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();

		// create gesture detection object for this activity
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Within the OnTouchListener we just call the onTouchEvent of
				// our gesture detector
				return mDetector.onTouchEvent(event);
			}
		};

		mEventData = "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		mApplication.logScreen("calendar");

		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "calendar";

		// A calendar position of -2 closes the activity at once and skips all view setup below,
		// including the logging-free parts after this check.
		if (mApplication.currentCalendarPosition == -2) {
			finish();
			return;
		}

		mApplication.currentSectionPosition = mApplication.currentCalendarPosition;

		mConfig = new SFConfig();
		mEventData = mAppData.getEventData();
		// A fresh Calendar means every resume shows the current month again, not the one the user
		// last browsed to.
		mCalendar = Calendar.getInstance();
		mApplication.setCurrentCalendar();

		mTextViewMonth = (TextView) findViewById(R.id.textView_month_name);

		mNextMonth = (ImageView) findViewById(R.id.imageView_nextMonth);
		mNextMonth.setOnClickListener(changeMonthListener("nextMonth"));

		mPrevMonth = (ImageView) findViewById(R.id.imageView_prevMonth);
		mPrevMonth.setOnClickListener(changeMonthListener("prevMonth"));

		mGridviewCalendar = (GridView) findViewById(R.id.gridview_calendar);

		mEventListContainer = (RelativeLayout) findViewById(R.id.calendar_events);
		mEventList = (ListView) findViewById(R.id.event_list);
		mCloseEventList = (ImageView) findViewById(R.id.imageView_close_list);
		mCloseEventList.setOnClickListener(closeEventPanel("list"));

		mEventDetailsContainer = (RelativeLayout) findViewById(R.id.event_details);
		mCloseEventDetails = (ImageView) findViewById(R.id.imageView_close_details);
		mCloseEventDetails.setOnClickListener(closeEventPanel("details"));
		mEventDetailsTitle = (TextView) findViewById(R.id.textView_title_details);
		mEventDetailsDate = (TextView) findViewById(R.id.textView_date_details);
		mEventDetailsDescription = (TextView) findViewById(R.id.textView_description_details);
		mEventDetailsLocation = (TextView) findViewById(R.id.textView_location_details);

		mIsEventListOpen = false;
		mIsEventDetailsOpen = false;
		// Reset before loadCalendar so no earlier year index carries over into this visit.
		mApplication.activeYearIndex = 0;
		// loadCalendar has to come before setActiveDay, because it creates mMonthModel and
		// mMonthAdapter, and loadInterface relies on mConfig assigned above.
		loadCalendar();

		loadInterface();

		// currentDayIndex is shifted down by one (day 5 becomes 4) and passed with the model's
		// mPreMonthDays count so the adapter can offset it within the grid.
		mMonthAdapter.setActiveDay(mApplication.currentDayIndex - 1,
				mMonthModel.mPreMonthDays);

		SFSharedUIMethods.setAudioControls();
		mPlaybutton = (ImageView) findViewById(R.id.playcontrol_play_button);
		mPlaybutton.setOnClickListener(audioControlsListener("playbutton"));

		mApplication.didResume(mConfig);
	}

	// OTHER METHODS
	public void loadCalendar() {

		// Header is the locale's full month name, two spaces, then the year number.
		mTextViewMonth.setText(mCalendar.getDisplayName(Calendar.MONTH,
				Calendar.LONG, Locale.getDefault())
				+ "  " + mCalendar.get(Calendar.YEAR));

		// Each call builds a new model and adapter from mEventData instead of updating the old
		// ones.
		mMonthModel = new SFMonthModel(mCalendar, mEventData);
		mMonthAdapter = new SFMonthAdapter(mMonthModel.mDayModels);
		mGridviewCalendar.setAdapter(mMonthAdapter);
		mMonthAdapter.notifyDataSetChanged();
		mGridviewCalendar.invalidate();

		// Runs last so arrows come back only after the new month is in place; it also re-attaches
		// the click listeners that changeMonthListener removed.
		checkMinMaxMonth();

	}

	private void checkMinMaxMonth() {

		// An arrow hides only when both month and year match the bound; Calendar.MONTH is
		// zero-based, so January is 0, and the stored indices are compared against it as they are.
		if (mCalendar.get(Calendar.MONTH) == mApplication.minMonthIndex
				&& mCalendar.get(Calendar.YEAR) == mApplication.minYearIndex) {
			mPrevMonth.setVisibility(View.GONE);
		} else {
			mPrevMonth.setOnClickListener(changeMonthListener("prevMonth"));
			mPrevMonth.setVisibility(View.VISIBLE);
		}

		if (mCalendar.get(Calendar.MONTH) == mApplication.maxMonthIndex
				&& mCalendar.get(Calendar.YEAR) == mApplication.maxYearIndex) {
			mNextMonth.setVisibility(View.GONE);
		} else {
			mNextMonth.setOnClickListener(changeMonthListener("nextMonth"));
			mNextMonth.setVisibility(View.VISIBLE);
		}
	}

	// LISTENERS
	private View.OnClickListener changeMonthListener(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both arrows lose their listeners and are hidden before the month moves, so extra
				// taps do nothing until checkMinMaxMonth restores them at the end of loadCalendar.
				mNextMonth.setOnClickListener(null);
				mPrevMonth.setOnClickListener(null);
				mNextMonth.setVisibility(View.GONE);
				mPrevMonth.setVisibility(View.GONE);

				if (action.equals("nextMonth")) {
					nextMonth();
				}

				if (action.equals("prevMonth")) {
					prevMonth();
				}
			}
		};
	}

	private View.OnClickListener closeEventPanel(final String type) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (type.equals("list")) {
					closeEventList();
				}

				if (type.equals("details")) {
					closeEventDetails();
				}
			}
		};
	}

	private void nextMonth() {
		// Calendar.add carries into the year, so one month after December gives January of the
		// next year.
		mCalendar.add(Calendar.MONTH, 1);
		loadCalendar();
	}

	private void prevMonth() {
		mCalendar.add(Calendar.MONTH, -1);
		loadCalendar();
	}

	public void populateEventDetails(SFCalendarEventModel currentEvent) {
		mEventDetailsTitle.setText(currentEvent.mTitle);
		mEventDetailsDescription.setText(currentEvent.mDescription);
		final String location = currentEvent.mLocation;
		mEventDetailsLocation.setText(location);
		// Tapping the location opens a maps search with the text URL-encoded, started from the
		// application's current activity; any exception, such as no app to handle the link, is
		// only logged.
		mEventDetailsLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					mApplication.logEvent("leave_app", "location");
					mApplication
							.getCurrentActivity()
							.startActivity(
									new Intent(Intent.ACTION_VIEW, Uri
											.parse("http://maps.google.com/maps?q="
													+ Uri.encode(location))));
				} catch (Exception e) {
					Log.d("MAP", "Exception: " + e.getLocalizedMessage());
				}

			}
		});

		// The date shown comes from the application's active year, month and day indices, not from
		// the event; fields not set here keep the current time.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mApplication.activeYearIndex);
		cal.set(Calendar.MONTH, mApplication.activeMonthIndex);
		cal.set(Calendar.DAY_OF_MONTH, mApplication.activeDayIndex);

		// Builds full weekday, short month, day, a comma and the year, then appends
		// currentEvent.mDate directly with no separator.
		mEventDetailsDate.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK,
				Calendar.LONG, Locale.getDefault())
				+ ", "
				+ cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
						Locale.getDefault())
				+ " "
				+ cal.get(Calendar.DAY_OF_MONTH)
				+ ", "
				+ cal.get(Calendar.YEAR) + currentEvent.mDate);

		mEventDetailsContainer.setVisibility(View.VISIBLE);
		// Tapping anywhere on the details container closes it, just as the close icon does.
		mEventDetailsContainer.setOnClickListener(closeEventPanel("details"));
		mIsEventDetailsOpen = true;

	}

	public void populateEventList(SFCalendarEventModel[] events,
			boolean animate) {
		// A new adapter is built on every call; for an empty events array nothing below runs, so
		// the old list, its visibility and mIsEventListOpen stay as they were.
		mEventAdapter = new SFEventAdapter(events);

		if (mEventAdapter != null) {
			if (mEventAdapter.getCount() > 0 && mEventAdapter != null) {
				mEventList.setAdapter(mEventAdapter);
				mEventAdapter.notifyDataSetChanged();
				// With animate false the container's visibility is left alone, but the list is
				// still marked open, so the next back press calls closeEventList.
				if (animate) {
					mEventListContainer.setVisibility(View.VISIBLE);
				}

				mEventListContainer.setOnClickListener(closeEventPanel("list"));
				mIsEventListOpen = true;
			}
		}
	}

	private void closeEventList() {
		mEventListContainer.setVisibility(View.GONE);
		mIsEventListOpen = false;
	}

	private void closeEventDetails() {
		// Closing details always shows the list container again, returning the user to the list
		// that sits beneath it.
		mEventListContainer.setVisibility(View.VISIBLE);
		mEventDetailsContainer.setVisibility(View.GONE);
		mIsEventDetailsOpen = false;
	}

	private void loadInterface() {
		SFConfig configObj = new SFConfig();

		// init navigation UI
		LinearLayout menuBackground = (LinearLayout) this
				.findViewById(R.id.navMenuContainer);
		// mNavColor is prefixed with '#' here, and Color.parseColor throws
		// IllegalArgumentException if the result isn't a valid color string.
		menuBackground.setBackgroundColor(Color.parseColor("#"
				+ configObj.mNavColor));
		TextView menuTitle = (TextView) this.findViewById(R.id.navMenuTitle);
		menuTitle.setText(configObj.mAppTitle);

		ImageButton openMenuButton = (ImageButton) this
				.findViewById(R.id.openMenuImageButton);
		openMenuButton.setOnClickListener(navItemListener("opennav"));

		ImageButton openListenButton = (ImageButton) this
				.findViewById(R.id.openListenImageButton);
		openListenButton.setOnClickListener(navItemListener("listennav"));

		mMainNavList = (ListView) this.findViewById(R.id.mainNavListView);

		// populates the nav menu and sets up listeners
		SFNavMenuAdapter menuAdapter = SFApplication.getInstance()
				.getSfNavMenuAdapter();
		AdapterView.OnItemClickListener listener = menuAdapter.handleTap(this);
		mMainNavList.setOnItemClickListener(listener);
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

		// customize what's in the nav bar for this activity
		layoutSetup();

		// tint the refresh image with the nav font color
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		// Uses mConfig, which onResume assigns before calling loadInterface; calling this earlier
		// would hit a null field.
		final int color = Color.parseColor("#"
				+ mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		// regular refresh on tap, full refresh when held longer than five
		// seconds
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last ACTION_DOWN, kept per listener so the hold length can be measured
			// on release.
			long then = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true on ACTION_DOWN is what lets this view go on receiving the
				// matching ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Hold over 5000 ms runs a full refresh: a 6000 ms hold gives fullrefresh, an
					// 800 ms tap gives refresh; exactly 5000 ms still counts as a tap.
					if (System.currentTimeMillis() - then > 5000) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});

		// If a sync is already running when the screen is set up, the refresh animation is started
		// again so it matches.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}

	}

	/*
	 * Sets the nav menu button background.
	 */
	private void layoutSetup() {

		ImageButton openMenuButton = (ImageButton) this
				.findViewById(R.id.openMenuImageButton);
		openMenuButton.setBackgroundResource(R.drawable.openmenu);

	}

	private View.OnClickListener navItemListener(final String navAction) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button toggles the nav menu based on the shared isNavOpen flag.
				if (navAction.equals("opennav")) {
					if (!mApplication.isNavOpen) {
						SFSharedUIMethods.openMenu();
					} else {
						SFSharedUIMethods.closeMenu();
					}
				}

				// Closes an open nav menu first, then slides to the downloads screen from the
				// right.
				if (navAction.equals("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}

					final Intent intent = new Intent(mApplication
							.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right,
							R.anim.sf_activity_slideout_left);
				}
			}
		};
	}

	private View.OnClickListener audioControlsListener(final String controlId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlId.equals("playbutton")) {
					// Toggles on the player's real state rather than the icon, and updates the
					// pause flag only for whichever of Bible or sermon audio is marked as playing.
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

	// SYSTEM EVENTS

	// Pass touch events to the gesture detector
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every touch that reaches the activity, then the default handling
		// decides the return value.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// While a full sync runs, back only shows a notice and leaves every panel as it is.
		if (mApplication.isDoingFullSync) {
			SFApplication
					.makeToast(
							"Please wait for sync to finish");
		} else if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
		} else if (mIsEventDetailsOpen) {
			closeEventDetails();
		} else if (mIsEventListOpen) {
			closeEventList();
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left,
					R.anim.sf_activity_slideout_right);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// ignore touches while a full sync is running
		if (mApplication.isDoingFullSync) {
			// Returning true here marks the touch as handled without passing it to any view, which
			// blocks all input during the sync.
			return true;
		} else {
			super.dispatchTouchEvent(ev);
			return false;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Both memory callbacks hand off to clearCache after the framework's own handling.
		clearCache();
	}
	
	@Override
	public void onTrimMemory (int level) {
	    super.onTrimMemory (level);
	    clearCache();
	}

	public void clearCache() {
	}
}
