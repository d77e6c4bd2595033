/*
 * Static helpers that every screen calls to move between sections, slide the side menu, drive the
 * audio footer, run syncs and show dialogs. They hold no state of their own; they read and write
 * shared flags and positions on the single application object, such as currentViewTag, isNavOpen,
 * isSyncing, isDoingFullSync and the per-section position fields. Navigation closes the menu,
 * copies currentSectionPosition into the target section's field, then starts the activity with a
 * slide transition. fullrefresh shows the overlay, wipes data, then calls refresh, which starts
 * the background sync and spins the refresh arrows. startElapseTimer and mUpdateElapse keep
 * rescheduling each other every 500 ms while the player is playing.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.SFMainActivity;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFBackgroundSync;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class SFSharedUIMethods
{
	/**
	 * Read once when the class is first loaded, so every helper works on the same application
	 * object and its shared fields.
	 */
	static SFApplication mApplication = SFApplication.getInstance();
	
	/**
	 * Builds a maps search from the address, city and state metadata of the item at position and
	 * opens it in an external viewer; returns without doing anything when no metadata is found.
	 */
	public static void launchMap(int position)
	{
		SFAppData sfAppData = new SFAppData();
		Activity currentActivity = mApplication.getCurrentActivity();
		SFUtil.logSiteEvent("Launch map");
		
		String[] fields = {"address", "city", "state"};
		HashMap<String, String> map = sfAppData.getMetaData(position, fields);
		
		if(map == null)
		{
			return;
		}
		
		String address = map.get("address");
		String city = map.get("city");
		String state = map.get("state");
		
		// If encoding fails, the values stay as they were and are appended unencoded.
		try 
		{
			address = URLEncoder.encode(address, "UTF-8");
			city = URLEncoder.encode(city, "UTF-8");
			state = URLEncoder.encode(state, "UTF-8");
		}
		catch(Exception x)
		{
			Log.d("Activity", "URL encoder caught: " + x.getLocalizedMessage());
		}
		
		// Each non-empty part is appended in order, for example address "12 Main St", city
		// "Austin", state "TX" gives q=12+Main+St,+Austin+TX after encoding.
		String url = "http://maps.google.com/maps?q=";
		
		if(address.length() > 0)
		{
			url = url + address + ",+";
		}

		if(city.length() > 0)
		{
			url = url + city + "+";
		}
		
		if(state.length() > 0)
		{
			url = url + state;
		}

		try
		{
			// Logged before the intent starts, so the event is recorded even if no app can open
			// the URL and the catch below fires.
			mApplication.logEvent("leave_app", "location");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			currentActivity.startActivity(i);
		}
		catch(Exception x)
		{
			Log.d("MAP", "Exception: " + x.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Looks up the link for the list item at position and opens the message screen for it; a null
	 * link leaves the menu and screen as they are.
	 */
	public static void launchDonate(int position)
	{
		SFAppData sfAppData = new SFAppData();
		Activity currentActivity = mApplication.getCurrentActivity();
		SFUtil.logSiteEvent("Launch donate");

		String donateURL = sfAppData.getLinkURL(position);
		
		// The intent carries no extras, so currentLink is the only place this method leaves the
		// link.
		mApplication.currentLink = donateURL;
		
		if(mApplication.currentLink != null)
		{
			closeMenu();

			Intent intent = new Intent(currentActivity, SFMessageActivity.class);
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
	}
	
	/**
	 * Same flow as the position overload, but with a URL supplied by the caller.
	 */
	public static void launchDonate(String url)
	{
		Activity currentActivity = mApplication.getCurrentActivity();
		SFUtil.logSiteEvent("Launch donate");

		mApplication.currentLink = url;
		
		if(mApplication.currentLink != null)
		{
			closeMenu();

			Intent intent = new Intent(currentActivity, SFMessageActivity.class);
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
	}
	
	/**
	 * Tags are matched in order and the first match wins; an unknown tag is still logged but
	 * starts nothing. Most branches copy currentSectionPosition into the matching section field
	 * before starting its screen; postdetail, sermondetail and downloads copy no position.
	 */
	public static void swapToViewWithTag(String tag, int position)
	{
		Activity currentActivity = mApplication.getCurrentActivity();
		SFUtil.logSiteEvent(tag);
		
		if(tag.equals("newsletter") || tag.equals("posts"))
		{
			closeMenu();
			mApplication.currentPostPosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFBlogBaseActivity.class);
			
			// When leaving the main screen, CLEAR_TOP is set so that an existing copy of the
			// target activity in the back stack is reused and the screens above it are removed.
			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("sermons"))
		{
			closeMenu();
			mApplication.currentPlaylistPosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFPlaylistBaseActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("contact"))
		{
			closeMenu();
			mApplication.currentConnectPosition = mApplication.currentSectionPosition;
			
			// Already on the contact screen, so it is recreated in place to pick up the new
			// currentConnectPosition instead of stacking a second copy.
			if(mApplication.currentViewTag.equals("contact"))
			{
				currentActivity.recreate();
				currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			}
			else
			{	
				Intent intent = new Intent(currentActivity, SFContactActivity.class);
				
				if(mApplication.currentViewTag.equals("main"))
				{
					// Only this branch also adds NEW_TASK when started from the main screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				
				currentActivity.startActivity(intent);
				currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			}
		}
		else if(tag.equals("postdetail"))
		{
			closeMenu();
			Intent intent = new Intent(currentActivity, SFBlogActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("sermondetail"))
		{
			closeMenu();
			Intent intent = new Intent(currentActivity, SFPlaylistActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("downloads"))
		{
			closeMenu();
			Intent intent = new Intent(currentActivity, SFDownloadsActivity.class);

			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("inbox"))
		{
			closeMenu();
			mApplication.currentInboxPosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFInboxActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("more"))
		{
			closeMenu();
			mApplication.currentMorePosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFMoreActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("bible"))
		{
			closeMenu();
			mApplication.currentBiblePosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFBibleActivity.class);

			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("calendar"))
		{
			closeMenu();
			mApplication.currentCalendarPosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFCalendarActivity.class);

			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
		else if(tag.equals("stream"))
		{
			closeMenu();
			mApplication.currentVideoStreamPosition = mApplication.currentSectionPosition;
			Intent intent = new Intent(currentActivity, SFVideoStreamActivity.class);

			if(mApplication.currentViewTag.equals("main"))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
		}
	}

	/**
	 * Resets every section position to -2 together, drops the cached nav menu adapter and marks
	 * the restart before bringing up the main activity.
	 */
	public static void restartApp()
	{
		mApplication.currentConnectPosition = -2;
		mApplication.currentBiblePosition = -2;
		mApplication.currentPostPosition = -2;
		mApplication.currentInboxPosition = -2;
		mApplication.currentMorePosition = -2;
		mApplication.currentPlaylistPosition = -2;
		mApplication.currentCalendarPosition = -2;
		mApplication.currentVideoStreamPosition = -2;
		
		mApplication.nullifyNavMenuAdapter();
		mApplication.isAppRestarting = true;
		Activity currentActivity = mApplication.getCurrentActivity();
		Intent myIntent = new Intent(currentActivity, SFMainActivity.class);
		currentActivity.startActivity(myIntent);
		// The exit animation slides to the right here, unlike the left-sliding exit used by
		// forward navigation.
		currentActivity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_right);
	}
	
	/**
	 * Slides the main layout, and the audio footer, over to the dimension left_open_position in
	 * 250 ms. The isNavOpen guard makes a second call a no-op until closeMenu runs.
	 */
	public static void openMenu()
	{
		Activity currentActivity = mApplication.getCurrentActivity();
		
		if(mApplication.isNavOpen == false)
		{
			ObjectAnimator mainLayoutGamut = ObjectAnimator.ofFloat(currentActivity.findViewById(R.id.slide_right), "TranslationX", mApplication.getResources().getDimension(R.dimen.left_open_position));
			mainLayoutGamut.setInterpolator(new AccelerateDecelerateInterpolator());
			mainLayoutGamut.setDuration(250);
			mainLayoutGamut.start();
			
			// The downloads and bible screens leave the footer unmoved, so it is only translated
			// on other screens.
			if ((!mApplication.currentViewTag.equals("downloads") && (!mApplication.currentViewTag.equals("bible"))))
			{
				ObjectAnimator footerMenu = ObjectAnimator.ofFloat(currentActivity.findViewById(R.id.audio_control_footer), "TranslationX", mApplication.getResources().getDimension(R.dimen.left_open_position));
				footerMenu.setInterpolator(new AccelerateDecelerateInterpolator());
				footerMenu.setDuration(250);
				footerMenu.start();
			}
			
			mApplication.isNavOpen = true;
		}
	}

	/**
	 * Reverses openMenu by animating the same views back to a translation of 0. It only acts when
	 * isNavOpen is set, which lets every navigation branch call it whether or not the menu is
	 * open.
	 */
	public static void closeMenu()
	{
		Activity currentActivity = mApplication.getCurrentActivity();
		
		if(mApplication.isNavOpen)
		{
			ObjectAnimator mainLayoutGamut = ObjectAnimator.ofFloat(currentActivity.findViewById(R.id.slide_right), "TranslationX", 0f);
			mainLayoutGamut.setDuration(250);
			mainLayoutGamut.start();
			
			if ((!mApplication.currentViewTag.equals("downloads") && (!mApplication.currentViewTag.equals("bible"))))
			{
				ObjectAnimator footerMenu = ObjectAnimator.ofFloat(currentActivity.findViewById(R.id.audio_control_footer), "TranslationX", 0f);
				footerMenu.setDuration(250);
				footerMenu.start();
			}
			
			mApplication.isNavOpen = false;
		}
	}
	
	/**
	 * Chooses the base layout by index: 0, 1 or 2. Any other value sets no content view and logs
	 * nothing.
	 */
	public static void setBaseView(Activity currentActivity, int layout)
	{
		if(layout == 0)
		{
			mApplication.logEvent("layout", "gamut");
			currentActivity.setContentView(R.layout.sf_gamut_base);	
		}
		else if(layout == 1)
		{
			mApplication.logEvent("layout", "nook");
			currentActivity.setContentView(R.layout.sf_nook_base);	
		}
		else if(layout == 2)
		{
			mApplication.logEvent("layout", "reveal");
			currentActivity.setContentView(R.layout.sf_reveal_base);	
		}
	}
	
	/**
	 * Shows the footer at its full height while a sermon or Bible audio is playing; a sermon takes
	 * precedence when both flags are set. Otherwise it collapses the footer to height 0, but only
	 * if it was open.
	 */
	public static void setAudioControls()
	{
		Activity currentActivity = mApplication.getCurrentActivity();
		
		int height = (int) mApplication.getResources().getDimension(R.dimen.sf_audio_footer_height);
		RelativeLayout footer = (RelativeLayout) currentActivity.findViewById(R.id.audio_control_footer);
		
		if(mApplication.isSermonPlaying)
		{
			setFooterAudioControlsSermon();
			
			ViewGroup.LayoutParams lp = footer.getLayoutParams();
			lp.height = height;
			footer.setLayoutParams(lp); 
			
			mApplication.isMediaControlsFooterOpen = true;
		}
		else if(mApplication.isBiblePlaying)
		{
			setFooterAudioControlsBible();
			
			ViewGroup.LayoutParams lp = footer.getLayoutParams();
			lp.height = height;
			footer.setLayoutParams(lp); 
			
			mApplication.isMediaControlsFooterOpen = true;
		}
		else
		{
			if(mApplication.isMediaControlsFooterOpen)
			{
				ViewGroup.LayoutParams lp = footer.getLayoutParams();
				lp.height = 0;
				footer.setLayoutParams(lp); 
				
				mApplication.isMediaControlsFooterOpen = false;
			}
		}
		
		// The click listener is attached in every case, including when the footer is collapsed.
		footer.setOnClickListener(switchToDownloadsListener());
	}
	
	/**
	 * Opens the downloads section when the audio controls bar is clicked
	 */
	private static View.OnClickListener switchToDownloadsListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				swapToViewWithTag("downloads", -1);
			}
		};
	}
	
	/**
	 * Sets ui for the play/controls footer bar that you see when playing Bible audio
	 */
	public static void setFooterAudioControlsBible()
	{
		Activity currentActivity = mApplication.getCurrentActivity();
		
		ImageView playButton = (ImageView) currentActivity.findViewById(R.id.playcontrol_play_button);
		TextView title = (TextView) currentActivity.findViewById(R.id.playcontrol_title_textView);
		TextView content = (TextView) currentActivity.findViewById(R.id.playcontrol_content_textView);
		TextView elapseTime = (TextView) currentActivity.findViewById(R.id.elapse_textView);
		
		// Only the not-paused branch starts the elapse timer, and only when it is not already
		// running, so repeated calls do not start parallel timers.
		if(mApplication.isBibleAudioPaused)
		{
			playButton.setImageResource(R.drawable.audio_play);
		}
		else
		{
			playButton.setImageResource(R.drawable.audio_pause);
			
			if(!mApplication.isElapseTimerRunning)
			{
				startElapseTimer();
			}
		}
		
		// chapterIndex is zero-based, so a book named John with chapterIndex 2 shows "John 3". The
		// extra top padding makes up for the hidden content line.
		title.setText(mApplication.getCurrentBook().mFullname + " " + (mApplication.chapterIndex + 1));
		title.setPadding(0, mApplication.getDP(6), 0, 0);
		content.setVisibility(View.GONE);
		
		// Player position is in milliseconds, and integer division drops the remainder, so 61500
		// becomes 61 seconds.
		elapseTime.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));
	}
	
	/**
	 * Sets ui for the play/controls footer bar that you see when playing a sermon
	 */
	public static void setFooterAudioControlsSermon()
	{
		// Does nothing on the downloads and bible screens; setAudioControls still resizes the
		// footer there.
		if((!mApplication.currentViewTag.equals("downloads") && (!mApplication.currentViewTag.equals("bible"))))
		{
			Activity currentActivity = mApplication.getCurrentActivity();
			
			ImageView playButton = (ImageView) currentActivity.findViewById(R.id.playcontrol_play_button);
			TextView title = (TextView) currentActivity.findViewById(R.id.playcontrol_title_textView);
			TextView content = (TextView) currentActivity.findViewById(R.id.playcontrol_content_textView);
			TextView elapseTime = (TextView) currentActivity.findViewById(R.id.elapse_textView);
			
			// The play icon is shown when no sermon is playing or it is paused; the pause icon is
			// shown only during active playback.
			if((!mApplication.isSermonPlaying) || (mApplication.isSermonPaused))
			{
				playButton.setImageResource(R.drawable.audio_play);
			}
			else
			{
				playButton.setImageResource(R.drawable.audio_pause);
				
				if(!mApplication.isElapseTimerRunning)
				{
					startElapseTimer();
				}
			}
			
			try
			{
				// The stored title is URL-encoded, so a value like Grace+Alone is shown as Grace
				// Alone.
				title.setText(URLDecoder.decode(mApplication.getNowPlayingSermon().mTitle, "UTF-8"));
				content.setText("Series: " + SFUtil.stripHtml(mApplication.getNowPlayingSermon().mSeriesTitle));
			}
			catch(UnsupportedEncodingException x)
			{
				x.printStackTrace();
			}
			
			// Clears the top padding the Bible variant may have set and shows the series line
			// again, since both variants share the same views.
			title.setPadding(0, 0, 0, 0);
			content.setVisibility(View.VISIBLE);
			
			elapseTime.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));
		}
	}
	
	/**
	 * Deletes all database data and cached assets. The sync time is set to 0 so the next sync
	 * fetches everything. isSyncing is cleared so that refresh() actually starts a sync.
	 * isDoingFullSync stops overlapping full syncs and keeps the manual-sync log event from also
	 * firing; while another sync runs, nothing is deleted and no second sync starts.
	 */
	public static void fullrefresh()
	{
		//Delete files & data then redownload data
		mApplication.logEvent("app_action", "full_sync");
		
		// The deletions happen only when neither a full sync nor a normal sync is running.
		if(!mApplication.isDoingFullSync && !mApplication.isSyncing)
		{
			mApplication.isDoingFullSync = true;
			syncingOverlay();
			
			SFAppData sfAppData = new SFAppData();
			SFConfig sfConfig = new SFConfig();
			
			sfAppData.deleteAllDatabaseData();
			// Cached files under the configured custom asset path are removed along with the
			// database rows.
			mApplication.deleteFilesFromDir(new File(sfConfig.mCustomAssetPath));
			mApplication.nullifyNavMenuAdapter();
			
			SFAppData.saveSyncTime(0);
			mApplication.isSyncing = false;
			
			refresh();
		}
	}
	
	/**
	 * Bring up dialog notifying the user of sync so that they don't do anything.
	 */
	public static void syncingOverlay()
	{
		// The dialog comes from the application so that dismissSyncingOverlay can reach the same
		// instance later from any screen.
		final Dialog dialog = mApplication.getSfDialog();
		// Android requires window features to be requested before setContentView, so this line
		// must stay first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.sf_sync_notification);
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Dismisses the notification of sync dialog
	 */
	public static void dismissSyncingOverlay()
	{
		mApplication.getSfDialog().dismiss();
		mApplication.releaseSfDialog();
	}
	
	/**
	 * Logs a manual sync unless it is part of a full sync, then starts a background sync if none
	 * is running.
	 */
	public static void refresh()
	{
		if(!mApplication.isDoingFullSync)
		{
			mApplication.logEvent("app_action", "manual_sync");
		}
		
		if(!mApplication.isSyncing)
		{
			// isSyncing is set before the thread starts and is not cleared anywhere in this file,
			// so further calls do nothing until it is reset.
			mApplication.isSyncing = true;
			
			// The sync runs on a new thread so that doSync does not block the UI thread that
			// called refresh.
			new Thread( new Runnable()
			{
				public void run()
				{
					SFBackgroundSync backgroundSync = new SFBackgroundSync(mApplication);
					backgroundSync.doSync();
				}
			}).start();
	
			animateRefresh();
		}
	}
	
	/**
	 * Starts the clockwise spin on the refresh arrows. The null check lets this run on screens
	 * whose layout has no refreshArrows view.
	 */
	public static void animateRefresh()
	{
		ImageView refreshArrows = (ImageView) mApplication.getCurrentActivity().findViewById(R.id.refreshArrows);
		if(refreshArrows != null)
		{
			Animation rotation = AnimationUtils.loadAnimation(mApplication, R.anim.sf_clockwise_spin);
			refreshArrows.startAnimation(rotation);
		}
	}
	
	/**
	 * Stops the spin started by animateRefresh, with the same null check for layouts that have no
	 * arrows.
	 */
	public static void stopAnimateRefresh()
	{
		ImageView refreshArrows = (ImageView) mApplication.getCurrentActivity().findViewById(R.id.refreshArrows);
		if(refreshArrows != null)
		{
			refreshArrows.clearAnimation();
		}	
	}
	
	/**
	 * Shows text in an alert. With an empty link there is only a close button; otherwise a go
	 * button opens the link. The link must be non-null, since equals is called on it.
	 */
	public static void notificationOverlay(String text, final String link)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mApplication.getCurrentActivity());
		
		if(link.equals(""))
		{
			alertDialog.setMessage(text);
			alertDialog.setPositiveButton(mApplication.getString(R.string.alert_close), null);
			alertDialog.show();
		}
		else
		{
			alertDialog.setMessage(text);
			alertDialog.setNegativeButton(mApplication.getString(R.string.alert_close), null);
		    alertDialog.setPositiveButton(mApplication.getString(R.string.alert_go), new DialogInterface.OnClickListener()
		    {
				@Override 
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						String url = link;
						if(link.indexOf("http") != 0)
						{
							url = "http://" + link;
						}
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mApplication.getCurrentActivity().startActivity(i);
					}
					catch(Exception x)
					{
						Log.d("URI", "Exception: " + x.getLocalizedMessage());
					}
				}
		    });
		    
		    alertDialog.show();
		}
	}
	
	/**
	 * One tick of the elapse loop: it updates the elapse text, saves sermon progress in seconds,
	 * and on the downloads screen moves the seek bar.
	 */
	public static Runnable mUpdateElapse = new Runnable()
	{
		@Override
		public void run()
		{
			int elapseSeconds = mApplication.getSfMediaPlayer().getCurrentPosition() / 1000;
			
			// The text update, the progress save and the rescheduling are skipped on the bible and
			// main screens, so the loop stops there.
			if((!mApplication.currentViewTag.equals("bible")) && (!mApplication.currentViewTag.equals("main")))
			{
				TextView elapseTimeText = (TextView) mApplication.getCurrentActivity().findViewById(R.id.elapse_textView);
				elapseTimeText.setText(mApplication.secondsToElapseString(elapseSeconds));
				
				if(mApplication.isSermonPlaying)
				{
					mApplication.getNowPlayingSermon().saveAudioPlayProgress(elapseSeconds);
				}

				// Reschedules through startElapseTimer, which posts only while the player is
				// playing, so the loop also ends when playback stops.
				startElapseTimer();
			}
			
			if(mApplication.currentViewTag.equals("downloads"))
			{
				// The seek bar is set in whole seconds, so its maximum must be in seconds as well.
				SeekBar progress = (SeekBar) mApplication.getCurrentActivity().findViewById(R.id.seekBar);
				progress.setProgress(elapseSeconds);
			}
		}
	};
	
	private Handler mHandler = new Handler();
	
	/**
	 * Posts one tick of mUpdateElapse 500 ms from now on a Handler bound to the calling thread's
	 * looper, but only if the player is currently playing.
	 */
	public static void startElapseTimer()
	{
		if(mApplication.getSfMediaPlayer().isPlaying())
		{
			new Handler().postDelayed(mUpdateElapse, 500);	
		}
	}
}
