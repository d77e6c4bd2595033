package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFBibleBookAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFBibleVersionAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFCustomDownload;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFBibleModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFBookModel;

import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bible reader of one bible section: the chapter text of the current version, book and chapter,
 * a version picker, a book/chapter picker and the chapter audio of versions that have it.
 */
public class SFBibleActivity extends Activity {

	public ImageView mPlayButton;

	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private RelativeLayout mSlideRight;
	private WebView mWebView;
	private TextView mVersionText;
	private TextView mBookText;
	private ListView mVersionList;
	private ListView mBookList;
	private SFBibleVersionAdapter mVersionAdapter;
	private SFBibleModel[] mBibles;
	private SFBookModel[] mBooks;
	private String mBibleDirBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_bible_base);

		if (!SFConfig.isTablet()) {
			// Only phones are locked to portrait; tablets may rotate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();
		// Chapter files are kept as <abbr>/<BOOK>/<n>.html under this folder.
		mBibleDirBase = mApplication.getFilesDir() + "/" + mApplication.getString(R.string.sf_bibles_path) + "/";

		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the chapter text and the slide area go to the gesture detector.
				// Returning its result consumes the events it handles.
				return mDetector.onTouchEvent(event);
			}
		};
		SFUtil.logSiteEvent("Opened " + "Bible");
	}

	@Override
	protected void onResume() {
		super.onResume();

		mApplication.logScreen("bible");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "bible";
		// A position of -2 (set by restartApp) closes this screen before any data is read.
		if (mApplication.currentBiblePosition == -2) {
			finish();
			return;
		}
		mApplication.currentSectionPosition = mApplication.currentBiblePosition;
		mConfig = new SFConfig();

		// The versions are the 'version' meta rows of the bible section's content row; a section
		// without that row asks for a full sync, like the contact screen.
		String[] versions;
		try {
			// The section position maps to a section id, and that to the content row holding the
			// version metas.
			int contentId = mAppData.getContentIdBySectionId(mAppData.getSectionIdByPosition(mApplication.currentBiblePosition));
			versions = mAppData.getBibleVersions(contentId);
		} catch (ArrayIndexOutOfBoundsException e) {
			Sentry.capture("Workaround onResume BibleActivity Invalid Array");
			mApplication.forceSyncScreen();
			return;
		}
		mBibles = new SFBibleModel[versions.length];
		for (int i = 0; i < versions.length; i++) {
			mBibles[i] = new SFBibleModel(versions[i]);
		}

		loadInterface();

		mSlideRight = (RelativeLayout) findViewById(R.id.slide_right);
		mSlideRight.setOnTouchListener(mGestureListener);
		mWebView = (WebView) findViewById(R.id.bible_webView);
		mWebView.setBackgroundColor(Color.parseColor("#272727"));
		mWebView.setOnTouchListener(mGestureListener);

		mVersionText = (TextView) findViewById(R.id.bible_version_textView);
		mVersionText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBibleVersion();
			}
		});
		mBookText = (TextView) findViewById(R.id.bible_book_textView);
		mBookText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookSelect();
			}
		});

		mVersionList = (ListView) findViewById(R.id.bible_version_listView);
		mVersionAdapter = new SFBibleVersionAdapter(mBibles);
		mVersionList.setAdapter(mVersionAdapter);
		mVersionList.setOnItemClickListener(mVersionAdapter.handleTap(this));
		mVersionList.setOnItemLongClickListener(mVersionAdapter.handleLongPress(this));

		mBookList = (ListView) findViewById(R.id.bible_book_listView);

		mPlayButton = (ImageView) findViewById(R.id.bible_play_imageView);
		mPlayButton.setOnClickListener(audioControlsListener("playbutton"));
		// Playback outlives this screen, so the button is set from the application's flags on
		// every resume.
		setPlayButton(mApplication.isBiblePlaying && !mApplication.isBibleAudioPaused);

		// restorePosition must run before setVersionText and showBook, which read bibleIndex. Both
		// of those also need mPlayButton and mBookList, found above.
		String book = restorePosition();
		setVersionText();
		showBook(book);

		mApplication.didResume(mConfig);
	}

	/**
	 * Sets bibleIndex and chapterIndex from the saved position "abbr/BOOK/n.html" and returns its
	 * book. An empty position, or a version this section no longer lists, starts at the first
	 * chapter of the first version.
	 */
	private String restorePosition() {
		String[] position = mAppData.getBiblePosition().split("/");
		String book = "";
		// Reset first so that, when nothing matches, reading starts at the first chapter of the
		// first version.
		mApplication.bibleIndex = 0;
		mApplication.chapterIndex = 0;
		for (int i = 0; i < mBibles.length; i++) {
			// A position that does not split into exactly three parts matches no version. This
			// check also keeps position[1] and position[2] in range.
			if (position.length == 3 && mBibles[i].mAbreviation.equals(position[0])) {
				mApplication.bibleIndex = i;
				book = position[1];
				// The saved chapter is one-based and chapterIndex is zero-based, so a position
				// "abbr/GEN/3.html" gives chapterIndex 2. The loop does not stop at a match, so if
				// two versions share an abbreviation the later one wins.
				mApplication.chapterIndex = Integer.parseInt(position[2].replace(".html", "")) - 1;
			}
		}
		return book;
	}

	private SFBookModel[] booksForBible(SFBibleModel bible) {
		ArrayList<HashMap<String, String>> booksData = mAppData.getBooksData(bible.mId);
		SFBookModel[] books = new SFBookModel[booksData.size()];
		for (int i = 0; i < books.length; i++) {
			books[i] = new SFBookModel(booksData.get(i));
		}
		return books;
	}

	/**
	 * Index of the book with this abbreviation in mBooks, or -1 when the version has no such book.
	 */
	private int bookIndexFor(String abbreviation) {
		for (int i = 0; i < mBooks.length; i++) {
			if (mBooks[i].mAbbreviation.equals(abbreviation)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the books of the current version, keeping the book and chapter being read where
	 * the version has them, and loads that chapter.
	 */
	public void refreshView() {
		// The book is looked up again by abbreviation rather than kept by index, because a newly
		// chosen version may list different books. mBooks must still hold the previous version's
		// books when this runs.
		showBook(mBooks[mApplication.bookIndex].mAbbreviation);
	}

	/**
	 * Loads the books of the current version and shows chapter chapterIndex + 1 of this book; a
	 * book the version lacks gives its first chapter.
	 */
	private void showBook(String book) {
		// mBooks is replaced before bookIndexFor runs, because bookIndexFor searches it.
		mBooks = booksForBible(mBibles[mApplication.bibleIndex]);
		mApplication.bookIndex = bookIndexFor(book);
		if (mApplication.bookIndex < 0) {
			mApplication.bookIndex = 0;
			mApplication.chapterIndex = 0;
		}
		// A chapter the book does not have is clamped to the book's last one: chapterIndex 49 in a
		// book of 40 chapters becomes 39.
		if (mApplication.chapterIndex >= mBooks[mApplication.bookIndex].mNumChapters) {
			mApplication.chapterIndex = mBooks[mApplication.bookIndex].mNumChapters - 1;
		}

		mApplication.positionOfOpenBook = -1;
		mBookList.setAdapter(new SFBibleBookAdapter(mBooks));

		// A finished or failed version download changes is_downloaded, so the icons are re-read.
		for (int i = 0; i < mBibles.length; i++) {
			mBibles[i].updateMembers();
		}
		mVersionAdapter.notifyDataSetChanged();

		loadWebView();
	}

	public void setVersionText() {
		SFBibleModel bible = mBibles[mApplication.bibleIndex];
		mVersionText.setText(bible.mAbreviation.toUpperCase());
		// Only versions with audio get the play button.
		mPlayButton.setVisibility(bible.mHasAudio ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows chapter chapterIndex + 1 of the current book and version and saves it as the bible
	 * position. A chapter not on the device is fetched from the server first.
	 */
	public void loadWebView() {
		SFBibleModel bible = mBibles[mApplication.bibleIndex];
		SFBookModel book = mBooks[mApplication.bookIndex];
		String path = chapterPath();

		mBookText.setText(book.mFullname + " " + (mApplication.chapterIndex + 1));
		// The position is saved before the chapter is read or fetched, so a failed download still
		// leaves this chapter as the one restored next time.
		mAppData.setBiblePosition();

		File chapterFile = new File(mBibleDirBase + path);
		if (chapterFile.exists()) {
			try {
				showChapter(readChapter(chapterFile));
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String url = mApplication.getString(R.string.sf_appbible_url) + "APP_ID_PLACEHOLDER/chapter/" + path;
		// The version's downloaded state is taken now, when the request starts.
		new DownloadChapterTask(path, bible.mIsDownloaded).execute(url);
	}

	private String chapterPath() {
		// chapterIndex 0 of book "GEN" in version "abbr" gives "abbr/GEN/1.html". The same path is
		// used under the bibles folder and on the server.
		return mBibles[mApplication.bibleIndex].mAbreviation + "/" + mBooks[mApplication.bookIndex].mAbbreviation + "/" + (mApplication.chapterIndex + 1) + ".html";
	}

	private void showChapter(String content) {
		HashMap<String, String> envelope = SFUtil.htmlEnvelope();
		String html = envelope.get("head") + content + envelope.get("tail");
		mWebView.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", null, null);
	}

	private static String readChapter(File chapterFile) throws Exception {
		InputStream input = new FileInputStream(chapterFile);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte data[] = new byte[1024];
		int count;
		while ((count = input.read(data)) != -1) {
			output.write(data, 0, count);
		}
		input.close();
		return output.toString("UTF-8");
	}

	public void toggleBibleVersion() {
		if (mVersionList.getVisibility() == View.VISIBLE) {
			mVersionList.setVisibility(View.GONE);
		} else {
			// Opening one picker closes the other, so at most one is visible.
			mBookList.setVisibility(View.GONE);
			mVersionList.setVisibility(View.VISIBLE);
		}
	}

	public void toggleBookSelect() {
		if (mBookList.getVisibility() == View.VISIBLE) {
			mBookList.setVisibility(View.GONE);
		} else {
			mVersionList.setVisibility(View.GONE);
			mBookList.setVisibility(View.VISIBLE);
		}
	}

	public void previousChapter() {
		if (mApplication.chapterIndex > 0) {
			mApplication.chapterIndex--;
		} else if (mApplication.bookIndex > 0) {
			// Stepping back from the first chapter of a book opens the last chapter of the book
			// before it.
			mApplication.bookIndex--;
			mApplication.chapterIndex = mBooks[mApplication.bookIndex].mNumChapters - 1;
		} else {
			return;
		}
		// Audio stops only when the chapter actually changed. At either end of the version the
		// early return leaves it playing.
		loadWebView();
		stopBibleAudio();
	}

	public void nextChapter() {
		if (mApplication.chapterIndex < mBooks[mApplication.bookIndex].mNumChapters - 1) {
			mApplication.chapterIndex++;
		} else if (mApplication.bookIndex < mBooks.length - 1) {
			mApplication.bookIndex++;
			mApplication.chapterIndex = 0;
		} else {
			return;
		}
		loadWebView();
		stopBibleAudio();
	}

	/**
	 * The audio of the chapter left behind stops, and the button shows play again.
	 */
	private void stopBibleAudio() {
		// Only bible audio is released, so a sermon on the shared player keeps playing. The button
		// is reset either way.
		if (mApplication.isBiblePlaying) {
			mApplication.releaseMediaPlayer();
		}
		setPlayButton(false);
	}

	/**
	 * Play icon with the padding SFBibleChapterAdapter uses, or the pause icon.
	 */
	private void setPlayButton(boolean playing) {
		if (playing) {
			mPlayButton.setImageResource(R.drawable.audio_pause);
			mPlayButton.setPadding(mApplication.getDP(18), mApplication.getDP(18), mApplication.getDP(18), mApplication.getDP(18));
		} else {
			mPlayButton.setImageResource(R.drawable.audio_play);
			mPlayButton.setPadding(mApplication.getDP(20), mApplication.getDP(18), mApplication.getDP(16), mApplication.getDP(18));
		}
	}

	public void deleteBibleOverlay(final File versionDir, final int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(mApplication.getString(R.string.alert_confirm_delete_message));

		alert.setNegativeButton(mApplication.getString(R.string.alert_no), null);
		alert.setPositiveButton(mApplication.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteBible(versionDir, position);
			}
		});

		alert.show();
	}

	/**
	 * Removes the version's chapter files; its chapters are then read from the server again.
	 */
	private void deleteBible(File versionDir, int position) {
		mApplication.deleteFilesFromDir(versionDir);
		// File.delete removes only an empty directory, so the files are deleted first.
		versionDir.delete();
		mAppData.setDataForVersionDelete(mBibles[position].mAbreviation);
		mBibles[position].mIsDownloaded = false;
		mVersionAdapter.notifyDataSetChanged();
	}

	/**
	 * Streams the current chapter on the shared player. A sermon that plays is stopped first,
	 * with its progress saved.
	 */
	private void playChapterAudio() {
		SFUtil.logSiteEvent("Play audio");
		if (mApplication.isSermonPlaying) {
			// The player position is in milliseconds and the progress is saved in whole seconds:
			// 95,500 ms saves 95.
			mApplication.getNowPlayingSermon().saveAudioPlayProgress(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000);
			mApplication.stopUpdateTicker = true;
		}
		// Also clears the playback flags and gives up the audio focus.
		mApplication.releaseMediaPlayer();

		mApplication.isAudioLoading = true;
		// Preparation goes ahead whether or not focus is granted; haveAudioFocus is set only when
		// it is granted.
		if (mApplication.getSfAudioManager().requestAudioFocus(mApplication.getSfOnAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mApplication.haveAudioFocus = true;
		}

		// The chapter is captured now, so audioChapterIndex names the chapter whose audio was
		// requested even if the reader moves on before the player is prepared.
		final int chapter = mApplication.chapterIndex;
		String url = mApplication.getString(R.string.sf_appbible_url) + "APP_ID_PLACEHOLDER/audio/" + chapterPath().replace(".html", ".mp3");
		try {
			MediaPlayer player = mApplication.getSfMediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mApplication.isAudioPrepared = true;
					mApplication.isAudioLoading = false;
					mApplication.totalDuration = mp.getDuration();
					mApplication.startMediaPlayer();
					mApplication.isBiblePlaying = true;
					mApplication.isBibleAudioPaused = false;
					mApplication.audioChapterIndex = chapter;
					mApplication.logEvent("bible_audio", "play");
					// Preparing finishes asynchronously, possibly after another screen has become
					// current. The button is only touched while this screen is the current one.
					if (mApplication.getCurrentActivity() == SFBibleActivity.this) {
						setPlayButton(true);
					}
				}
			});
			// Replaces the player's sermon completion handling, as no sermon is now playing.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mApplication.releaseMediaPlayer();
					if (mApplication.getCurrentActivity() == SFBibleActivity.this) {
						setPlayButton(false);
					}
				}
			});
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			SFApplication.makeToast(mApplication.getString(R.string.file_error) + e.getLocalizedMessage());
			mApplication.releaseMediaPlayer();
		}
	}

	private OnClickListener audioControlsListener(final String action) {
		return new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (action.equals("playbutton")) {
					// Bible audio already loaded toggles pause and resume; otherwise the current
					// chapter starts, unless audio is still loading.
					if (mApplication.isBiblePlaying) {
						// Bible audio that is loaded but not playing is paused, so this tap
						// resumes it.
						if (mApplication.getSfMediaPlayer().isPlaying()) {
							mApplication.pauseMediaPlayer();
							mApplication.isBibleAudioPaused = true;
							mApplication.logEvent("bible_audio", "pause");
							setPlayButton(false);
						} else {
							mApplication.startMediaPlayer();
							mApplication.isBibleAudioPaused = false;
							mApplication.logEvent("bible_audio", "play");
							setPlayButton(true);
						}
					} else if (!mApplication.isAudioLoading) {
						playChapterAudio();
					}
				}
			}
		};
	}

	/**
	 * Back is handled in priority order: a running full sync blocks it, then an open picker
	 * closes, then an open nav closes, and only then the screen finishes.
	 */
	@Override
	public void onBackPressed() {
		if (mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
			return;
		}

		if (mVersionList.getVisibility() == View.VISIBLE) {
			mVersionList.setVisibility(View.GONE);
			return;
		}

		if (mBookList.getVisibility() == View.VISIBLE) {
			mBookList.setVisibility(View.GONE);
			return;
		}

		if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
			return;
		}

		finish();
		overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	}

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
					Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		};
	}

	private void loadInterface() {
		SFConfig config = new SFConfig();

		LinearLayout menuContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
		menuContainer.setBackgroundColor(Color.parseColor("#" + config.mNavColor));

		TextView navMenuTitle = (TextView) findViewById(R.id.navMenuTitle);
		navMenuTitle.setText(config.mAppTitle);

		((ImageButton) findViewById(R.id.openMenuImageButton)).setOnClickListener(navItemListener("opennav"));
		((ImageButton) findViewById(R.id.openListenImageButton)).setOnClickListener(navItemListener("listennav"));

		mMainNavList = (ListView) findViewById(R.id.mainNavListView);
		SFNavMenuAdapter sfNavMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
		mMainNavList.setOnItemClickListener(sfNavMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

		layoutSetup();
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		int filter = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(filter, PorterDuff.Mode.MULTIPLY);
		// A press held longer than five seconds triggers a full refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			long then = 0;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Returning true on down is needed so this listener receives the matching up
					// event.
					return true;
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// A press of 6,000 ms gives a full refresh; a press of exactly 5,000 ms still
					// gives a plain refresh.
					if ((System.currentTimeMillis() - then) > 5000) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}
				// Other actions are not consumed.
				return false;
			}
		});

		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}

	private void layoutSetup() {
		ImageButton openMenuButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		openMenuButton.setBackgroundResource(R.drawable.openmenu);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While a full sync runs, every touch in this activity is swallowed.
		if (mApplication.isDoingFullSync) {
			return true;
		}
		// The event is dispatched normally, but false is returned whether or not a view handled
		// it.
		super.dispatchTouchEvent(ev);
		return false;
	}

	/**
	 * Fetches a chapter the device does not have, saves it under the bibles folder and shows it
	 * if it is still the chapter being read. Chapters of versions that are not downloaded are
	 * recorded in the access history, so old ones are purged later.
	 */
	private class DownloadChapterTask extends AsyncTask<String, Integer, String> {

		private String mPath;
		private boolean mIsDownloaded;
		private String mError;

		public DownloadChapterTask(String path, boolean isDownloaded) {
			mPath = path;
			mIsDownloaded = isDownloaded;
		}

		@Override
		protected String doInBackground(String... urls) {
			File chapterFile = new File(mBibleDirBase + mPath);
			try {
				String fileName = new SFCustomDownload().downloadFile(urls[0]);
				// Creates the abbr/BOOK folders the chapter file goes into.
				chapterFile.getParentFile().mkdirs();
				// renameTo reports failure by returning false. The read that follows then throws,
				// which takes the error path.
				new File(new SFConfig().mCustomAssetPath + fileName).renameTo(chapterFile);
				return readChapter(chapterFile);
			} catch (Exception e) {
				mError = e.getLocalizedMessage();
				// A partial or missing chapter file is removed so that the exists check in
				// loadWebView does not pick it up later.
				chapterFile.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String content) {
			if (content == null) {
				SFApplication.makeToast(mApplication.getString(R.string.network_error) + mError);
				return;
			}
			// Only chapters of versions that are not downloaded go into the access history.
			if (!mIsDownloaded) {
				mAppData.addPathToBibleAccessHistory(mPath);
			}
			if (mPath.equals(chapterPath())) {
				showChapter(content);
			}
		}
	}
}
