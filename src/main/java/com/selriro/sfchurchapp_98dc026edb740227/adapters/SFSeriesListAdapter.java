/*
 * Backs a list of sermons in which each row shows a title with HTML stripped and a month/day
 * badge. Tapping the badge starts, stops or resumes that sermon's audio. Playback state lives in
 * the shared SFApplication singleton (isSermonPlaying, isSermonPaused, isAudioLoading,
 * isAudioPrepared and the now-playing sermon), so the listeners of all rows and the footer
 * controls read and write the same flags. A tap reaches onClick, which picks start, stop or
 * resume. startPlaying sets the data source and prepares asynchronously, and the prepared callback
 * seeks to the saved position, starts playback, refreshes the controls and begins a
 * progress-saving loop that runs every two seconds.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFDownloadsActivity;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SFSeriesListAdapter extends BaseAdapter {

	private SFSermonModel[] mItems;
	private SFApplication mApplication;
	public Context mContext;
	private static Typeface myFont;
	public SFConfig mConfig;

	/**
	 * The items array is kept as given and not copied, and it must be non-null because getCount
	 * reads its length. Null entries skip binding in getView.
	 */
	public SFSeriesListAdapter(Context context, SFSermonModel[] items) {
		this.mApplication = SFApplication.getInstance();
		mItems = items;
		mContext = context;
        mConfig = new SFConfig();
	}

	/**
	 * Leaves mItems, mContext and mApplication unset, so getCount and getView need the
	 * two-argument constructor.
	 */
	public SFSeriesListAdapter() {
	}
	
	/**
	 * One listener is created per row bind. It holds that row's sermon and its date badge, and the
	 * badge's parent is used to find the play icon. The Handler binds to the looper of the thread
	 * that builds the listener, which is the thread running getView.
	 */
	public class ListenButtonClickListener implements View.OnClickListener {
		
		Handler mHandler = new Handler();
		SFSermonModel mSermon;
		TextView mTrigger;
		/**
		 * Set when a start attempt fails, so the caller leaves the icon unchanged instead of
		 * switching it to stop. Each branch clears it again after checking it.
		 */
		boolean mHadError = false;
        SFConfig mConfig;
		
		SFApplication mApplication = SFApplication.getInstance();
		
		public ListenButtonClickListener(SFSermonModel sermon, TextView text) {
			
			mSermon = sermon;
			mTrigger = text;
            mConfig = new SFConfig();
			
		}
		
		@Override
		public void onClick(View v) {

			// Taps are ignored while audio is still loading, so a second prepare cannot begin
			// before the first one's callback resets isAudioLoading.
			if (mApplication.isSermonDetailsOpen == false || mApplication.isAudioLoading == true) {
				return;
			} else {
				try {

					// A different sermon is recorded as now playing. If it is stopped, this sermon
					// simply starts. If it is playing, its player is released first.
					if (mApplication.getNowPlayingSermon()!=null&&mApplication.getNowPlayingSermon().mId!=this.mSermon.mId) {

						if (mApplication.isSermonPlaying == false) {
							startPlaying(mSermon);
							if (!mHadError) {
								setPlayButton(mTrigger, "stop");
							}
							mHadError = false;
						} else {

							stopPlaying();
							if (mApplication.getNowPlayingSermon().mId!=this.mSermon.mId) {
								// Clears the paused flag so the new sermon is not treated as a
								// paused one on the next tap.
								mApplication.isSermonPaused = false;
								startPlaying(mSermon);
								if (!mHadError) {
									setPlayButton(mTrigger, "stop");
								}
								mHadError = false;
							}
						}
					} else {
						// No sermon is recorded, or this same sermon is: start it if nothing
						// plays, resume it if paused, or stop it if prepared. A playing sermon
						// that is neither paused nor prepared leaves the tap with no effect.
						if (mApplication.isSermonPlaying == false) {
							startPlaying(mSermon);
							if (!mHadError) {
								setPlayButton(mTrigger, "stop");
							}
							mHadError = false;
						} else {
							if (mApplication.isSermonPaused == true) {
								mApplication.isSermonPaused = false;
								resumePlaying();
								if (!mHadError) {
									setPlayButton(mTrigger, "stop");
								}
								mHadError = false;
							} else if (mApplication.isAudioPrepared == true) {
								mApplication.isSermonPlaying = false;
								mApplication.isSermonPaused = false;
								stopPlaying();
								if (!mHadError) {
									setPlayButton(mTrigger, "play");
								}
								mHadError = false;
							}
						}
					}
				} catch (Exception e) {
					// The toast text is the localized file_error string followed by the exception
					// message. The player is released only if one exists.
					mHadError = true;
					String toastText = mApplication.getString(R.string.file_error)+ e.getLocalizedMessage();
					mApplication.makeToast(toastText);
					if (mApplication.getSfMediaPlayer()!=null){
						stopPlaying();
					}			
				}
				// Controls are refreshed after every non-ignored tap, error paths included.
				SFSharedUIMethods.setAudioControls();
				SFSharedUIMethods.setFooterAudioControlsSermon();
			}

		}		
		
		public void startPlaying(final SFSermonModel sermon) {
			
			startPlaying(sermon, false);
			
		}
		
		/**
		 * Setting isAudioLoading here blocks further taps through onClick until onPrepared clears
		 * it. Any Bible audio is stopped first so two players never run at once.
		 */
		public void startPlaying(final SFSermonModel sermon, boolean forceRemote) {
			SFUtil.logSiteEvent("Play audio");

			mApplication.isAudioPrepared = false;
			mApplication.isAudioLoading = true;


			boolean mediaIsLocal = false;
			mApplication.setNowPlayingSermon(sermon);
			// Check if Bible audio is playing
			if (mApplication.isBiblePlaying == true) {
				// Stop Bible audio
				
				mApplication.isBiblePlaying = false;
				mApplication.isBibleAudioPaused = false;
				mApplication.releaseMediaPlayer();
			}
			// Audio focus is requested only once. haveAudioFocus remembers a grant, and a denied
			// request leaves it false so the next start asks again.
			if (mApplication.haveAudioFocus==false) {
				if (mApplication.getSfAudioManager().requestAudioFocus(mApplication.getSfOnAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
					mApplication.haveAudioFocus=true;
				}
			}
			
			
			
			mSermon.refreshMembers();
			String path = sermon.mAudioUrl;
			
			// A downloaded copy is preferred when mAudioLocation is non-empty. For example,
			// location "a.mp3" plays from mMediaAssetPath + "a.mp3" and marks the media as local.
			// forceRemote skips this and uses mAudioUrl.
			if (sermon.mAudioLocation.length() > 0 && forceRemote == false) {
				path = mConfig.mMediaAssetPath + sermon.mAudioLocation;
				mediaIsLocal = true;
			}

			if (mApplication.getSfMediaPlayer() == null) {
				
				mApplication.getSfMediaPlayer();

				// On natural completion, the saved progress is reset to 0 so the next play starts
				// from the beginning. The row icon returns to play and the player is released.
				mApplication.getSfMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {

						mApplication.getNowPlayingSermon().saveAudioPlayProgress(0);
						mApplication.getNowPlayingSermon().refreshMembers();
						setPlayButton(mTrigger, "play");

						stopPlaying();
					}
				});
			}
			try {

				
				
				this.mSermon.setNowPlaying();
				
				mApplication.setNowPlayingSermon(this.mSermon);
				
				mApplication.getSfMediaPlayer().setDataSource(path);
				mApplication.getSfMediaPlayer().prepareAsync();
				
				final boolean mediaIsLocalFinal = mediaIsLocal;

				mApplication.getSfMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {


						
						mApplication.isAudioPrepared = true;
						mApplication.isAudioLoading = false;
						
						// Local files trust getDuration even when it is not positive. Streams keep
						// the previous totalDuration unless they report a positive value, and
						// updateProgressBar then falls back to the remote duration.
						if (mediaIsLocalFinal == true || mApplication.getSfMediaPlayer()
								.getDuration() > 0) {
							mApplication.totalDuration = mApplication.getSfMediaPlayer()
									.getDuration();
						}

						// Saved progress is in seconds, while seekTo takes milliseconds. For
						// example, 95 seconds seeks to 95000 ms.
						mApplication.getSfMediaPlayer().seekTo(
								mApplication.getNowPlayingSermon().mCurrentAudioProgress * 1000);
						mApplication.startMediaPlayer();

						// Set variables
						mApplication.isSermonPlaying = true;
						mApplication.isSermonPaused = false;

						// Set and update progress bar
						updateProgressBar();
						
						// The footer and sermon controls are updated except on the downloads and
						// bible views. On downloads, the current activity is cast to
						// SFDownloadsActivity and its own controls are set up instead.
						if (!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible")) {
							SFSharedUIMethods.setFooterAudioControlsSermon();
							SFSharedUIMethods
							.setAudioControls();							
						}
						else {
							if (mApplication.currentViewTag.equals("downloads")) {
								SFDownloadsActivity activity = ((SFDownloadsActivity)mApplication.getCurrentActivity());
								activity.setupPlayControls(mSermon);
							}
						}
					}
				});

			} catch (Exception ex) {
				// Try remote if the local file failed
				if (mediaIsLocal == true && forceRemote == false) {
					
					startPlaying(sermon, true);
					
				} else {
					
					// mHadError tells onClick not to switch the icon to stop. The player is
					// released so it does not stay in a half-configured state.
					mHadError = true;
					String toastText = mApplication.getString(R.string.file_error)+ ex.getLocalizedMessage();
					mApplication.makeToast(toastText);
					stopPlaying();
					
				}
			}
			
			

		}


		
		/**
		 * Releases the player rather than pausing it, so the next start must set a data source and
		 * prepare again. The event name logged is the same as for pausing.
		 */
		public void stopPlaying() {
			
			SFUtil.logSiteEvent("Pause audio");
						
			mApplication.releaseMediaPlayer();
			
		}
		
		public void pausePlaying() {

			SFUtil.logSiteEvent("Pause audio");
			

			mApplication.pauseMediaPlayer();
			
		}

		/**
		 * Restarts the existing player without re-preparing it, so this is meaningful only after a
		 * pause that kept the player.
		 */
		public void resumePlaying() {

			mApplication.startMediaPlayer();
			mApplication.getNowPlayingSermon().refreshMembers();
			
		}
		
		/**
		 * The drawable name is built from the state. For example, "stop" resolves to audio_stop
		 * and "play" to audio_play. The trigger's parent must be a RelativeLayout that contains
		 * sermonPlayImageView.
		 */
		public void setPlayButton(TextView trigger, String state) {

			int resourceId = mApplication.getResources().getIdentifier("audio_"+state, "drawable", mApplication.getPackageName());
			ImageView image = (ImageView) ((RelativeLayout) trigger.getParent()).findViewById(R.id.sermonPlayImageView);
			image.setImageResource(resourceId);
			
		}
		
		public void hidePlayButton(TextView trigger) {
			
			ImageView image = (ImageView) ((RelativeLayout) trigger.getParent()).findViewById(R.id.sermonPlayImageView);
			image.setVisibility(View.INVISIBLE);
			
		}

		/**
		 * A totalDuration below 1 means no usable duration is known, so the remote figure is used.
		 * The first progress save happens 2000 ms after start.
		 */
		public void updateProgressBar() {
			// Fall back to the remote duration if none is known yet
			if (mApplication.totalDuration < 1) {
				mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
			}

			mHandler.postDelayed(mUpdateTimeTask, 2000);
		}

		// Saves the playback position every two seconds while a sermon plays
		private Runnable mUpdateTimeTask = new Runnable() {
			// The loop ends itself once the player is gone or playback stops. Otherwise it saves
			// the position in whole seconds, e.g. 125400 ms becomes 125, and schedules itself
			// again in two seconds.
			public void run() {
				
				if (mApplication.getSfMediaPlayer() == null) {

					// Remove callbacks
					mHandler.removeCallbacks(this);
					return;
				}
				if (mApplication.isSermonPlaying) {
				} else {
					// Remove callbacks
					mHandler.removeCallbacks(this);
					return;
				}

				int currentDuration = mApplication.getSfMediaPlayer()
						.getCurrentPosition() / 1000;
				mApplication.getNowPlayingSermon().saveAudioPlayProgress(
						currentDuration);

				mHandler.postDelayed(this, 2000);
			}
		};		
		
	}

	/**
	 * Stored as the row view's tag so recycled rows skip findViewById. The rectangle is a per-row
	 * badge background tinted with the nav colour.
	 */
	static class ViewHolder {

        TextView titleView;
        TextView dateView;
        Drawable rectangle;
        ImageView playImageView;

	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        mConfig = new SFConfig();
        ViewHolder viewHolder;

        if (convertView == null) {


            convertView = LayoutInflater.from(mContext).inflate(R.layout.sf_sermon_item, null);

            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.sermonTitleTextView);
            viewHolder.rectangle = convertView.getResources().getDrawable(R.drawable.borderbox_rounded);

            // mNavColor is expected as hex digits without the leading '#'. MULTIPLY tints the
            // rounded box with that colour, and Color.parseColor throws if the value is not a
            // valid colour.
            viewHolder.rectangle.setColorFilter(Color.parseColor("#"+mConfig.mNavColor), PorterDuff.Mode.MULTIPLY);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.sermonPlayDate);

            viewHolder.playImageView = (ImageView) convertView.findViewById(R.id.sermonPlayImageView);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SFSermonModel item = mItems[position];

        if (item != null) {
            String titleText = SFUtil.stripHtml(item.mTitle).toString();

            if (viewHolder.titleView != null) {
                viewHolder.titleView.setText(titleText);
            }

            if (viewHolder.dateView != null) {

                try {
                    // setBackground is looked up by reflection. If the call fails, the SDK check
                    // chooses between setBackgroundDrawable (before Jelly Bean) and setBackground.
                    Method method = viewHolder.dateView.getClass().getMethod("setBackground", Drawable.class);
                    method.invoke(viewHolder.dateView, viewHolder.rectangle);
                }
                catch (Exception e) {

                    int sdkVersion = Build.VERSION.SDK_INT;

                    if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        viewHolder.dateView.setBackgroundDrawable(viewHolder.rectangle);
                    } else {
                        viewHolder.dateView.setBackground(viewHolder.rectangle);
                    }

                }



                // mSermonDate is in Unix seconds. Casting to long before multiplying by 1000 keeps
                // the millisecond value from overflowing an int.
                Date date = new Date(((long) item.mSermonDate) * 1000L);

                // The pattern puts the month abbreviation above the day number, and it is
                // uppercased later. For example, a date of March 7 shows as "MAR" over "7" in the
                // default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM\nd");
                viewHolder.dateView.setOnClickListener(null);
                // A fresh listener is bound on each bind so a recycled badge controls its new
                // sermon, not the one it showed before.
                viewHolder.dateView.setOnClickListener(new ListenButtonClickListener(item, viewHolder.dateView));

                // Update image: stop only for the sermon playing, so a recycled row shows its own
                viewHolder.playImageView.setBackgroundResource(0);
                // Short-circuiting means getNowPlayingSermon is read only while audio plays
                // unpaused.
                viewHolder.playImageView.setImageResource(mApplication.isSermonPlaying && !mApplication.isSermonPaused
                        && item.mId == mApplication.getNowPlayingSermon().mId ? R.drawable.audio_stop : R.drawable.audio_play);

                viewHolder.playImageView.setTag(position);


                // Set date
                viewHolder.dateView.setText(dateFormat.format(date).toUpperCase());
            }




        }

        // The flag is cleared on the first row bind after it is set; nothing else in this adapter
        // reads it.
        if (mApplication.wasStoppedInBackground) {
            mApplication.wasStoppedInBackground = false;

        }
        return convertView;
    }
}
