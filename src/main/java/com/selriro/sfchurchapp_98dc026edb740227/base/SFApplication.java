package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.google.android.gms.analytics.Tracker;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.SFMainActivity;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFBibleModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFBookModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFChapterModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFNavMenuModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFPostModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFVideoStreamModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The application object: a singleton holding the database, the navigation and playback state
 * shared by all screens, and the one media player.
 */
public class SFApplication extends Application {
	
	private static SFApplication mInstance;
	
	private String mTag = "SFApplication";
	
	// navigation: nav positions (ondevice_sections.position_index) of the sections shown;
	// -1 = none, -2 = finish on resume (set by SFSharedUIMethods.restartApp)
	public int currentSectionPosition = 0;
	public int currentPostPosition = -1;
	public int currentPlaylistPosition = -1;
	public int currentConnectPosition = -1;
	public int currentInboxPosition = -1;
	public int currentMorePosition = -1;
	public int currentBiblePosition = -1;
	public int currentCalendarPosition = -1;
	public int currentVideoStreamPosition = -1;
	public String currentViewTag = "";
	public String currentLink;
	public boolean isNavOpen = false;
	
	// sync and lifecycle
	public boolean isSyncing = false;
	public boolean isDoingFullSync = false;
	public boolean isAppRestarting = false;
	public boolean isHashTableEmpty = false;
	public boolean isInForeground = false;
	public boolean isUpdatingDB = false;
	public boolean mHavePush = false;
	
	// audio
	public boolean isSermonPlaying = false;
	public boolean isSermonPaused = false;
	public boolean isBiblePlaying = false;
	public boolean isBibleAudioPaused = false;
	public boolean isAudioPrepared = false;
	public boolean isAudioLoading = false;
	public boolean haveAudioFocus = false;
	public boolean stopUpdateTicker = false;
	public boolean isElapseTimerRunning = false;
	public boolean isMediaControlsFooterOpen = false;
	public boolean wasStoppedInBackground = false;
	public boolean isSermonDetailsOpen = false;
	// milliseconds
	public int totalDuration = 0;
	public int OpenDownloadSermon = 0;
	
	// bible
	public int audioChapterIndex = 0;
	public int bibleIndex = 0;
	public int bookIndex = 0;
	public int chapterIndex = 0;
	public int positionOfOpenBook = -1;
	public boolean isDownloadingBible = false;
	
	// calendar; months are 0-based like Calendar.MONTH
	public int currentDayIndex;
	public int currentMonthIndex;
	public int currentYearIndex;
	public int activeDayIndex = 0;
	public int activeMonthIndex = 0;
	public int activeYearIndex = 0;
	public int minMonthIndex;
	public int minYearIndex;
	public int maxMonthIndex;
	public int maxYearIndex;
	
	// video
	public SFVideoStreamModel sfCurrentVideoStream;
	
	private AiDb mDb;
	private Activity mCurrentActivity;
	private SFNavMenuModel[] mAppSections;
	private SFNavMenuAdapter mSfNavMenuAdapter;
	private Dialog mSfDialog;
	
	private MediaPlayer mSfMediaPlayer;
	private AudioManager mSfAudioManager;
	private AudioManager.OnAudioFocusChangeListener mSfOnAudioFocusChangeListener;
	
	private SFSermonModel mNowPlayingSermon;
	private SFSermonModel mSfCurrentSermon;
	private SFSermonSeriesModel mSfCurrentPlaylist;
	private SFPostModel mSfCurrentPost;
	
	public static SFApplication getInstance(){
		return mInstance;
	}
	
	@Override
	public void onCreate(){
		// first: static and field initialisers of other classes call getInstance()
		mInstance = this;
		super.onCreate();
		
		// the folders downloads are written into (this also opens the database)
		SFConfig config = new SFConfig();
		// mkdirs also creates the missing appfiles/ parents; its false result for a folder that
		// already exists is ignored.
		new File( config.mCustomAssetPath ).mkdirs();
		new File( config.mMediaAssetPath ).mkdirs();
		new File( getFilesDir() + config.mDbUpdatesPath ).mkdirs();
		new File( getFilesDir(), getString( R.string.sf_bibles_path ) ).mkdirs();
	}
	
	/**
	 * The one database connection. It is assigned before the upgrade and the V2 check run, because
	 * both come back here (through SFConfig and SFAppData).
	 */
	public synchronized AiDb getDb(){
		// Synchronized so two threads cannot both find mDb null and open a second connection. A
		// nested call from doUpgrade or CheckDatabaseForV2 runs on the same thread, already holds
		// the lock, and gets the assigned mDb back.
		if( mDb == null ){
			mDb = new AiDb( this );
			mDb.doUpgrade();
			mDb.CheckDatabaseForV2();
		}
		return mDb;
	}
	
	public Activity getCurrentActivity(){
		return mCurrentActivity;
	}
	
	public void setCurrentActivity( Activity activity ){
		mCurrentActivity = activity;
	}
	
	/**
	 * Last call of a section screen's onResume.
	 */
	public void didResume( SFConfig config ){
		isInForeground = true;
		// the restart started by SFSharedUIMethods.restartApp has reached its first section
		isAppRestarting = false;
	}
	
	/**
	 * A screen found its data missing: go back to the splash screen, which runs the initial sync
	 * again.
	 */
	public void forceSyncScreen(){
		SFAppData.saveSyncTime( 0 );
		isAppRestarting = false;
		// Needs a current activity; if none was ever set, building the Intent throws a
		// NullPointerException.
		Activity currentActivity = getCurrentActivity();
		Intent intent = new Intent( currentActivity, SFMainActivity.class );
		// CLEAR_TOP drops every screen stacked above SFMainActivity, so Back cannot return to the
		// screen whose data was missing.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		currentActivity.startActivity( intent );
	}
	
	public void clearCaches(){
		nullifyNavMenuAdapter();
	}
	
	/**
	 * Deletes everything inside dir but keeps dir itself.
	 */
	public void deleteFilesFromDir( File dir ){
		// listFiles gives null for a plain file or on an I/O error; nothing is deleted then.
		File[] files = dir.listFiles();
		if( files != null ){
			for( File file : files ){
				if( file.isDirectory() ){
					// A folder must be emptied first, because File.delete fails on a folder that
					// still has entries.
					deleteFilesFromDir( file );
				}
				file.delete();
			}
		}
	}
	
	// --- nav menu ---
	
	/**
	 * Top level sections, cached so the nav adapter and its tap handler see the same array.
	 */
	public SFNavMenuModel[] getAppSections( boolean reload ){
		// reload forces a fresh read even when an array is cached.
		if( mAppSections == null || reload ){
			mAppSections = SFNavMenuModel.getTopLevel();
		}
		return mAppSections;
	}
	
	public SFNavMenuAdapter getSfNavMenuAdapter(){
		if( mSfNavMenuAdapter == null ){
			// Always rereads the sections, so a rebuilt adapter never shows a stale array.
			mSfNavMenuAdapter = new SFNavMenuAdapter( this, getAppSections( true ) );
		}
		return mSfNavMenuAdapter;
	}
	
	public void nullifyNavMenuAdapter(){
		// Both are cleared together, so the next adapter and tap handler read the sections again
		// and still share one array.
		mSfNavMenuAdapter = null;
		mAppSections = null;
	}
	
	// --- data ---
	
	public String getFontSize(){
		return new SFAppData().getFontSize();
	}
	
	public void setFontSize( String size ){
		new SFAppData().setFontSize( size );
	}
	
	/**
	 * Meta of the contact section at nav position. Throws ArrayIndexOutOfBoundsException when the
	 * section or its content row is missing (the caller catches it).
	 */
	public HashMap<String, String> getSFConnectContentMeta( int position ){
		SFAppData appData = new SFAppData();
		int sectionId = appData.getSectionIdByPosition( position );
		int contentId = appData.getContentIdBySectionId( sectionId );
		return appData.getMetaForSectionContentId( contentId );
	}
	
	/**
	 * includedIn holds section external ids separated by commas, e.g. "101,102".
	 */
	public Integer[] parseIncludedIn( String includedIn ){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// A null string gives no ids, and parts that are not numeric are dropped: " 101, x,,102"
		// gives [101, 102].
		String[] parts = AiSTr.denullifyString( includedIn ).split( "," );
		for( int i = 0; i < parts.length; i++ ){
			String part = parts[i].trim();
			if( AiSTr.isNumeric( part ) ){
				ids.add( Integer.valueOf( part ) );
			}
		}
		return ids.toArray( new Integer[ ids.size() ] );
	}
	
	// --- dialogs, toasts, logging ---
	
	/**
	 * Shared dialog, built fresh after each releaseSfDialog().
	 */
	public Dialog getSfDialog(){
		if( mSfDialog == null ){
			// The dialog keeps the activity that was current when it was built; releaseSfDialog
			// must be called before a new screen can use it.
			mSfDialog = new Dialog( getCurrentActivity() );
		}
		return mSfDialog;
	}
	
	public void releaseSfDialog(){
		mSfDialog = null;
	}
	
	/**
	 * Also called from worker threads, so the toast is posted to the main looper.
	 */
	public static void makeToast( final String message ){
		new Handler( Looper.getMainLooper() ).post( new Runnable(){
			public void run(){
				// mInstance is the application context, which outlives any activity, so the toast
				// does not hold on to a closed screen.
				Toast.makeText( mInstance, message, Toast.LENGTH_LONG ).show();
			}
		});
	}
	
	/**
	 * Logs text in chunks, because Logcat cuts long lines.
	 */
	public void longInfo( String tag, String text ){
		// Chunks of 4000 characters: a 9000 character text logs 0–3999, 4000–7999 and 8000–8999.
		// An empty text logs nothing.
		for( int start = 0; start < text.length(); start += 4000 ){
			Log.i( tag, text.substring( start, Math.min( text.length(), start + 4000 ) ) );
		}
	}
	
	// --- analytics (Tracker is a local stand-in: events and screens go to Logcat) ---
	
	public Tracker getDefaultTracker(){
		return new Tracker();
	}
	
	public void logEvent( String category, String action ){
		Log.d( mTag, "event: " + category + " / " + action );
	}
	
	public void logEvent( String category, String action, String label ){
		Log.d( mTag, "event: " + category + " / " + action + " / " + label );
	}
	
	public void logScreen( String screenName ){
		Log.d( mTag, "screen: " + screenName );
	}
	
	// --- push ---
	
	/**
	 * Handles a stored push once. The inbox is then refreshed and shown by SFMainActivity.onResume
	 * and SFBackgroundSync.addInboxItems.
	 */
	public void handlePush( SFPushHandler push ){
		// The push is cleared before it is acted on, so it is handled once even when the code
		// below throws.
		push.clearPush();
		if( push.mChannel == getResources().getInteger( R.integer.push_channel_simple ) ){
			// the payload of a simple push is its link
			SFSharedUIMethods.notificationOverlay( push.mPayload, push.mPayload );
		} else {
			// sermon .. post channels carry the external id of the object to fetch
			new SFBackgroundSync( this ).processNotification( AiSTr.denullifyInt( push.mPayload ) );
		}
	}
	
	// --- media player: one player for sermon and Bible audio ---
	
	/**
	 * Never null: a new player is made after each release.
	 */
	public MediaPlayer getSfMediaPlayer(){
		if( mSfMediaPlayer == null ){
			mSfMediaPlayer = new MediaPlayer();
			mSfMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion( MediaPlayer mp ){
					// a sermon played to the end starts from the beginning next time
					if( isSermonPlaying ){
						// isSermonPlaying is read here before releaseMediaPlayer clears it.
						getNowPlayingSermon().saveAudioPlayProgress( 0 );
					}
					// After completion the player is released; the next getSfMediaPlayer call
					// builds a fresh idle one.
					releaseMediaPlayer();
				}
			});
		}
		return mSfMediaPlayer;
	}
	
	/**
	 * The footer play buttons call this even when nothing was loaded; only a prepared player starts.
	 */
	public void startMediaPlayer(){
		// Calling start on a player that is not prepared throws IllegalStateException.
		if( isAudioPrepared ){
			getSfMediaPlayer().start();
		}
	}
	
	public void pauseMediaPlayer(){
		if( getSfMediaPlayer().isPlaying() ){
			getSfMediaPlayer().pause();
		}
	}
	
	/**
	 * Ends playback and clears the playback flags; the now playing sermon is kept.
	 */
	public void releaseMediaPlayer(){
		if( mSfMediaPlayer != null ){
			mSfMediaPlayer.release();
			// Set to null so the next getSfMediaPlayer call builds a new player instead of using a
			// released one.
			mSfMediaPlayer = null;
		}
		isSermonPlaying = false;
		isSermonPaused = false;
		isBiblePlaying = false;
		isBibleAudioPaused = false;
		isAudioPrepared = false;
		isAudioLoading = false;
		totalDuration = 0;
		// Focus is abandoned only when it is held, and it is abandoned with the same listener
		// object it was requested with.
		if( haveAudioFocus ){
			getSfAudioManager().abandonAudioFocus( getSfOnAudioFocusChangeListener() );
			haveAudioFocus = false;
		}
	}
	
	public AudioManager getSfAudioManager(){
		if( mSfAudioManager == null ){
			mSfAudioManager = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
		}
		return mSfAudioManager;
	}
	
	public AudioManager.OnAudioFocusChangeListener getSfOnAudioFocusChangeListener(){
		if( mSfOnAudioFocusChangeListener == null ){
			mSfOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener(){
				@Override
				public void onAudioFocusChange( int focusChange ){
					// A duckable loss is ignored and playback goes on. The paused flags are only
					// set when audio was actually playing.
					if( focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ){
						if( getSfMediaPlayer().isPlaying() ){
							pauseMediaPlayer();
							isSermonPaused = isSermonPlaying;
							isBibleAudioPaused = isBiblePlaying;
						}
						// After a transient loss haveAudioFocus stays true, because focus is still
						// held; releaseMediaPlayer abandons it later.
						if( focusChange == AudioManager.AUDIOFOCUS_LOSS ){
							haveAudioFocus = false;
						}
					}
				}
			};
		}
		return mSfOnAudioFocusChangeListener;
	}
	
	/**
	 * "m:ss", or "h:mm:ss" from one hour on.
	 */
	public String secondsToElapseString( int seconds ){
		// 3725 gives "1:02:05" and 125 gives "2:05". Locale.US keeps the digits ASCII.
		int hours = seconds / 3600;
		int minutes = ( seconds % 3600 ) / 60;
		int secs = seconds % 60;
		if( hours > 0 ){
			return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, secs );
		}
		return String.format( Locale.US, "%d:%02d", minutes, secs );
	}
	
	/**
	 * Duration in ms read from the sermon's remote audio, 0 when it cannot be read.
	 */
	public int durationFromRemote( SFSermonModel sermon ){
		int duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource( sermon.mAudioUrl, new HashMap<String, String>() );
			// When the duration key is missing, extractMetadata gives null and Integer.valueOf
			// throws; the catch then leaves 0.
			duration = Integer.valueOf( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) );
			retriever.release();
		} catch( Exception e ){
			Log.d( mTag, "durationFromRemote: " + e.toString() );
		}
		return duration;
	}
	
	// --- current objects ---
	
	public SFSermonModel getNowPlayingSermon(){
		return mNowPlayingSermon;
	}
	
	public void setNowPlayingSermon( SFSermonModel sermon ){
		mNowPlayingSermon = sermon;
	}
	
	public SFSermonModel getSfCurrentSermon(){
		return mSfCurrentSermon;
	}
	
	public void setSfCurrentSermon( SFSermonModel sermon ){
		mSfCurrentSermon = sermon;
	}
	
	public SFSermonSeriesModel getSfCurrentPlaylist(){
		return mSfCurrentPlaylist;
	}
	
	public void setSfCurrentPlaylist( SFSermonSeriesModel playlist ){
		mSfCurrentPlaylist = playlist;
	}
	
	public SFPostModel getSfCurrentPost(){
		return mSfCurrentPost;
	}
	
	public void setSfCurrentPost( SFPostModel post ){
		mSfCurrentPost = post;
	}
	
	// --- files and external viewers ---
	
	public void launchVideo( String url ){
		try {
			// When no installed app can open the URL, the failure is only logged.
			getCurrentActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
		} catch( ActivityNotFoundException e ){
			Log.d( mTag, "launchVideo: " + e.toString() );
		}
	}
	
	/**
	 * Opens a downloaded notes file in another app, through the FileProvider.
	 */
	public void showNotesFile( String path ){
		String mime = getMimeType( path );
		// getMimeTypeFromExtension gives null for unknown extensions.
		if( mime == null ){
			mime = "";
		}
		// The authority must match the provider declared for the app. A path outside the
		// provider's shared folders makes getUriForFile throw IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile( this, "com.selriro.sfchurchapp_98dc026edb740227.fileprovider", new File( path ) );
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( uri, mime );
		// Without this grant the viewer app cannot read the content URI.
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		try {
			getCurrentActivity().startActivity( intent );
		} catch( ActivityNotFoundException e ){
			String ext = MimeTypeMap.getFileExtensionFromUrl( path );
			makeToast( getString( R.string.no_viewer_preamble ) + " " + ext.toUpperCase() + " " + getString( R.string.no_viewer_postamble ) );
		}
	}
	
	public String getMimeType( String path ){
		String ext = MimeTypeMap.getFileExtensionFromUrl( path );
		// MimeTypeMap knows lowercase extensions only, so "NOTES.PDF" is looked up as "pdf". A
		// path with no extension gives "" and so no type.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext.toLowerCase() );
	}
	
	public int getDP( int dp ){
		// At density 1.5, 15 dp is 22.5 px, which rounds to 23; at density 2.0, 16 dp is 32 px.
		return Math.round( dp * getResources().getDisplayMetrics().density );
	}
	
	// --- bible ---
	
	/**
	 * Version bibleIndex of the versions listed by the Bible section at currentBiblePosition.
	 */
	public SFBibleModel getSfCurrentBible(){
		SFAppData appData = new SFAppData();
		int contentId = appData.getContentIdBySectionId( appData.getSectionIdByPosition( currentBiblePosition ) );
		String[] versions = appData.getBibleVersions( contentId );
		// A bibleIndex past the listed versions throws ArrayIndexOutOfBoundsException.
		return new SFBibleModel( versions[ bibleIndex ] );
	}
	
	/**
	 * Book bookIndex of the current version, in book order.
	 */
	public SFBookModel getCurrentBook(){
		ArrayList<HashMap<String, String>> books = new SFAppData().getBooksData( getSfCurrentBible().mId );
		// A bookIndex past the book list throws IndexOutOfBoundsException.
		return new SFBookModel( books.get( bookIndex ) );
	}
	
	/**
	 * SFBibleBookAdapter hands over the chapters of the book it opens; nothing reads them back
	 * (the Bible screen counts chapters with SFBookModel.mNumChapters), so they are not kept.
	 */
	public void setChapters( SFChapterModel[] chapters ){
	}
	
	// --- calendar ---
	
	/**
	 * Today's indexes, and the months the calendar may move between: from the first to the last
	 * month holding events, widened to include this month.
	 */
	public void setCurrentCalendar(){
		Calendar today = Calendar.getInstance();
		// DAY_OF_MONTH starts at 1 and MONTH at 0.
		currentDayIndex = today.get( Calendar.DAY_OF_MONTH );
		currentMonthIndex = today.get( Calendar.MONTH );
		currentYearIndex = today.get( Calendar.YEAR );
		
		minMonthIndex = currentMonthIndex;
		minYearIndex = currentYearIndex;
		maxMonthIndex = currentMonthIndex;
		maxYearIndex = currentYearIndex;
		
		try {
			// keys of "ordereditems" are dates, yyyy-mm-dd
			JSONObject items = new JSONObject( new SFAppData().getEventData() ).getJSONObject( "ordereditems" );
			Iterator<String> keys = items.keys();
			while( keys.hasNext() ){
				String key = keys.next();
				// A key shorter than yyyy-mm-dd, or one that is not numeric there, throws and ends
				// the scan; the bounds found up to then are kept.
				int year = Integer.valueOf( key.substring( 0, 4 ) );
				int month = Integer.valueOf( key.substring( 5, 7 ) ) - 1;
				// Months are compared as year * 12 + month, so March of one year (Y * 12 + 2)
				// counts as earlier than January of the next ((Y + 1) * 12 + 0).
				if( year * 12 + month < minYearIndex * 12 + minMonthIndex ){
					minYearIndex = year;
					minMonthIndex = month;
				}
				if( year * 12 + month > maxYearIndex * 12 + maxMonthIndex ){
					maxYearIndex = year;
					maxMonthIndex = month;
				}
			}
		} catch( Exception e ){
			Log.d( mTag, "setCurrentCalendar: " + e.toString() );
		}
	}
}
