/*
 * Walks the sermon screens from the menu: the series grid, a series' list and its details panel,
 * playback through the application's shared MediaPlayer, downloads of audio and notes, and the
 * downloads screen. State that crosses screens lives on SFApplication: the playing, paused and
 * details-open flags and the current and now-playing sermons. Saved progress is read back by
 * building a fresh SFSermonModel from a sermon's id. Audio durations are registered with
 * AppRun.media before anything plays. Fake time then passes on the main looper, so playback,
 * progress saving and the end of a short track can be observed.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.selriro.sfchurchapp_98dc026edb740227.AppRun.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * The sermon jobs as a user runs them: from the menu to the series grid, a series, its details
 * panel, playing, downloading, and the downloads screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SFSermonJobsTest.PhoneMediaPlayer.class)
public class SFSermonJobsTest {

    /** A phone's player answers a duration of 0 before it is given a data source. */
    @Implements(MediaPlayer.class)
    public static class PhoneMediaPlayer extends ShadowMediaPlayer {
        /**
         * Returns 0 while no media info is attached. Once a data source with registered info is
         * set, the base shadow's duration is returned.
         */
        @Implementation
        protected int getDuration() {
            return getMediaInfo() == null ? 0 : super.getDuration();
        }
    }

    /**
     * The common start of the sermon audio URLs. A sermon number and ".mp3" are appended to it.
     */
    private static final String AUDIO = "https://appserve.example/userfiles/media/audio/sermon";
    @Rule
    public final AppRun run = AppRun.forEachTest();
    private final SFApplication app = SFApplication.getInstance();

    private SFPlaylistActivity openSeries(int position) {
        // Uses getChildAt(position), so the position must be among the grid's laid-out children.
        // run.follow then returns the series screen the tap started.
        GridView grid = (GridView) run.startAndOpen("Sermons").findViewById(R.id.slide_right);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        return run.follow();
    }

    /** Taps a sermon row and waits for the details panel; returns the row. */
    private View openDetails(SFPlaylistActivity series, int position) {
        ListView list = (ListView) series.findViewById(R.id.sermons_ListView);
        // Waits until the row is laid out, because the list fills only after its data loads.
        assertTrue(run.idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        // Opening the details scrolls the tapped row to the top. After the wait that row is child
        // 0, and child 0 is returned.
        assertTrue(run.idleUntil(() -> app.isSermonDetailsOpen && list.getFirstVisiblePosition() == position));
        return list.getChildAt(0);
    }

    /** Lets time pass on the phone. */
    private static void pass(int seconds) {
        // Advances the fake clock. Playback and the posted progress updates run during this span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void seriesGridShowsTheSectionsSeriesAndOpensOne() throws Exception {
        GridView grid = (GridView) run.startAndOpen("Sermons").findViewById(R.id.slide_right);
        // The adapter count includes every series, not only the laid-out children.
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.imageView)).getDrawable());
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.title_textView).getVisibility());
        }
        // Both series titles and their preachers' names must be among the texts shown.
        assertTrue(run.texts().containsAll(Arrays.asList("Sermon on the Mount", "Pastor James Reed", "Psalms of Hope", "Pastor Ana Cole")));

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        run.follow();
        assertTrue(run.front instanceof SFPlaylistActivity);
        // Tapping a series sets it as the application's current playlist.
        assertEquals("Psalms of Hope", app.getSfCurrentPlaylist().mTitle);
    }

    @Test
    public void seriesScreenListsSermonsNewestFirstWithDetails() throws Exception {
        SFPlaylistActivity series = openSeries(0);
        assertEquals("Sermon on the Mount", run.text(R.id.gamut_title));
        assertNotNull(((ImageView) series.findViewById(R.id.header_imageView)).getDrawable());
        assertEquals(View.VISIBLE, series.findViewById(R.id.header_imageView).getVisibility());
        ListView list = (ListView) series.findViewById(R.id.sermons_ListView);
        assertEquals("Salt and Light", text(list.getChildAt(0), R.id.sermonTitleTextView));
        // A row's date box shows the upper-case short month, a newline, then the day.
        assertEquals("DEC\n2", text(list.getChildAt(0), R.id.sermonPlayDate));
        assertEquals("Blessed Are the Poor in Spirit", text(list.getChildAt(1), R.id.sermonTitleTextView));
        assertEquals("NOV\n25", text(list.getChildAt(1), R.id.sermonPlayDate));

        // The details panel loads the sermon's description into the content WebView and shows
        // watch, since this sermon has a video.
        openDetails(series, 1);
        WebView description = (WebView) series.findViewById(R.id.content_webView);
        assertTrue(run.page(description).contains("The upside-down kingdom."));
        assertEquals(View.VISIBLE, series.findViewById(R.id.watch_button).getVisibility());

        // Back with the details open only closes the panel and hides watch; the series screen
        // stays open.
        series.onBackPressed();
        assertFalse(app.isSermonDetailsOpen);
        assertEquals(View.INVISIBLE, series.findViewById(R.id.watch_button).getVisibility());
        assertFalse(series.isFinishing());
    }

    @Test
    public void playsASermonWithFooterPauseResumeAndSavedProgress() throws Exception {
        // Registers one-hour durations for the two remote files this test plays.
        AppRun.media(AUDIO + "3102.mp3", 3600000);
        AppRun.media(AUDIO + "3101.mp3", 3600000);
        SFPlaylistActivity series = openSeries(0);
        View row = openDetails(series, 0);
        // A row's date box also acts as its play/stop button.
        row.findViewById(R.id.sermonPlayDate).performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));
        MediaPlayer player = app.getSfMediaPlayer();
        // Playback streams the remote audio, not a downloaded file.
        assertEquals(DataSource.toDataSource(AUDIO + "3102.mp3"), shadowOf(player).getDataSource());
        pass(5);
        assertEquals("Salt and Light", run.text(R.id.playcontrol_title_textView));
        assertEquals("Series: Sermon on the Mount", run.text(R.id.playcontrol_content_textView));
        // Progress is saved in whole seconds. After 5 seconds of play it must be at least 4,
        // allowing a second of slack.
        int saved = new SFSermonModel(app.getNowPlayingSermon().mId).mCurrentAudioProgress;
        assertTrue(saved >= 4);
        // The footer's elapsed text is the saved value formatted by secondsToElapseString.
        assertEquals(app.secondsToElapseString(saved), run.text(R.id.elapse_textView));

        // stop, then a new play resumes from the saved second
        row.findViewById(R.id.sermonPlayDate).performClick();
        // A second tap on the playing row stops playback rather than pausing it.
        assertFalse(app.isSermonPlaying);
        row.findViewById(R.id.sermonPlayDate).performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));
        // getCurrentPosition is in milliseconds and saved is in seconds, hence the factor of 1000.
        assertTrue(app.getSfMediaPlayer().getCurrentPosition() >= saved * 1000);

        // a second sermon replaces the first
        series.onBackPressed();
        row = openDetails(series, 1);
        // Playing another sermon replaces the player's data source and the footer's title.
        row.findViewById(R.id.sermonPlayDate).performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying && app.getNowPlayingSermon().mTitle.startsWith("Blessed")));
        assertEquals(DataSource.toDataSource(AUDIO + "3101.mp3"), shadowOf(app.getSfMediaPlayer()).getDataSource());
        assertEquals("Blessed Are the Poor in Spirit", run.text(R.id.playcontrol_title_textView));

        // pause and resume from the footer of another screen
        series.onBackPressed();
        run.open("News");
        assertEquals("Blessed Are the Poor in Spirit", run.text(R.id.playcontrol_title_textView));
        // The footer's play button pauses, setting isSermonPaused, and a second tap resumes the
        // same player.
        run.front.findViewById(R.id.playcontrol_play_button).performClick();
        assertFalse(app.getSfMediaPlayer().isPlaying());
        assertTrue(app.isSermonPaused);
        run.front.findViewById(R.id.playcontrol_play_button).performClick();
        assertTrue(app.getSfMediaPlayer().isPlaying());
    }

    @Test
    public void downloadsAudioAndNotesAndWatchesFromTheSeriesScreen() throws Exception {
        SFPlaylistActivity series = openSeries(1);
        // Songs in the Night has no notes and no video
        openDetails(series, 0);
        // Buttons for absent notes and video are INVISIBLE, not GONE, so the layout keeps their
        // space.
        assertEquals(View.INVISIBLE, series.findViewById(R.id.notes_button).getVisibility());
        assertEquals(View.INVISIBLE, series.findViewById(R.id.watch_button).getVisibility());
        assertEquals(View.VISIBLE, series.findViewById(R.id.download_button).getVisibility());
        series.onBackPressed();

        openDetails(series, 1);
        SFSermonModel shepherd = app.getSfCurrentSermon();
        assertEquals("The Lord Is My Shepherd", shepherd.mTitle);

        series.findViewById(R.id.download_button).performClick();
        // The download runs in the background, so the wait polls the saved model until its
        // progress reaches 100.
        assertTrue(run.idleUntil(() -> new SFSermonModel(shepherd.mId).mAudioDownloadProgress == 100));
        SFSermonModel saved = new SFSermonModel(shepherd.mId);
        SFConfig config = new SFConfig();
        assertTrue(new File(config.mMediaAssetPath + saved.mAudioLocation).length() > 0);
        // A finished download hides its button.
        assertEquals(View.GONE, series.findViewById(R.id.download_button).getVisibility());

        series.findViewById(R.id.notes_button).performClick();
        // run.started returns the intent that the notes button launched. By then the notes file
        // exists under the custom asset path.
        Intent viewer = run.started();
        saved = new SFSermonModel(shepherd.mId);
        assertTrue(new File(config.mCustomAssetPath + saved.mNotesLocation).length() > 0);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer receives a content URI from the app's file provider rather than a file path.
        // The read-grant flag lets the other app open it.
        assertEquals("content://com.selriro.sfchurchapp_98dc026edb740227.fileprovider/custom/" + saved.mNotesLocation, viewer.getData().toString());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        series.findViewById(R.id.watch_button).performClick();
        // Watch hands the sermon's video URL to another app.
        assertEquals("https://appserve.example/userfiles/media/video/sermon3103.mp4", shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void downloadsScreenListsPlaysSeeksAndOpensNotes() throws Exception {
        // Only the streamed sermon is registered here. The downloaded file's path is known only
        // after the download, so it is registered later.
        AppRun.media(AUDIO + "3101.mp3", 3600000);
        SFPlaylistActivity series = openSeries(0);
        openDetails(series, 0);
        series.findViewById(R.id.download_button).performClick();
        SFSermonModel salt = app.getSfCurrentSermon();
        assertTrue(run.idleUntil(() -> new SFSermonModel(salt.mId).mAudioDownloadProgress == 100));
        series.onBackPressed();
        openDetails(series, 1).findViewById(R.id.sermonPlayDate).performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));

        // the footer opens the downloads screen: the sermon playing first, then the downloaded one
        series.findViewById(R.id.audio_control_footer).performClick();
        SFDownloadsActivity downloads = run.follow();
        ListView list = (ListView) downloads.findViewById(R.id.listView);
        assertEquals("Blessed Are the Poor in Spirit", text(list.getChildAt(0), R.id.downloadedItemTextView));
        assertEquals("Salt and Light", text(list.getChildAt(1), R.id.downloadedItemTextView));
        assertEquals("Blessed Are the Poor in Spirit", run.text(R.id.title_textView));
        // Only the sermon with a video shows a watch button in its row.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.downloadsWatchButton).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.downloadsWatchButton).getVisibility());
        list.getChildAt(0).findViewById(R.id.downloadsWatchButton).performClick();
        assertEquals("https://appserve.example/userfiles/media/video/sermon3101.mp4", shadowOf(app).getNextStartedActivity().getData().toString());

        // the play button stops and plays again; a drag on the seek bar seeks
        View play = downloads.findViewById(R.id.sermonPlayImageView);
        play.performClick();
        assertFalse(app.isSermonPlaying);
        play.performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));
        SeekBar seek = (SeekBar) downloads.findViewById(R.id.seekBar);
        // The bar's maximum is the duration in seconds: 3,600,000 ms / 1000 = 3600.
        assertEquals(3600, seek.getMax());
        long t = SystemClock.uptimeMillis();
        float y = seek.getHeight() / 2f;
        // A press and release at the horizontal middle moves the bar to about 1800 of 3600. That
        // should seek to about 1,800,000 ms, and the check allows 100,000 ms either way.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, seek.getWidth() / 2f, y, 0));
        // Runs the seek that the touch queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Math.abs(app.getSfMediaPlayer().getCurrentPosition() - 1800000) < 100000);

        // notes of the other row, downloaded here, open in a viewer
        list.getChildAt(1).performClick();
        // Tapping the row fetches its notes, and the notes button appears once they are there.
        assertTrue(run.idleUntil(() -> list.getChildAt(1).findViewById(R.id.downloadsNotesButton).getVisibility() == View.VISIBLE));
        list.getChildAt(1).findViewById(R.id.downloadsNotesButton).performClick();
        Intent viewer = run.started();
        SFSermonModel saved = new SFSermonModel(salt.mId);
        assertEquals("content://com.selriro.sfchurchapp_98dc026edb740227.fileprovider/custom/" + saved.mNotesLocation, viewer.getData().toString());

        // listen on that row plays its downloaded file, and it comes first
        String file = new SFConfig().mMediaAssetPath + saved.mAudioLocation;
        AppRun.media(file, 3600000);
        list.getChildAt(1).findViewById(R.id.downloadsListenButton).performClick();
        // The now-playing sermon switches to the downloaded one, matched by id.
        assertTrue(run.idleUntil(() -> app.isSermonPlaying && app.getNowPlayingSermon().mId == salt.mId));
        assertEquals(DataSource.toDataSource(file), shadowOf(app.getSfMediaPlayer()).getDataSource());
        assertEquals("Salt and Light", run.text(R.id.title_textView));

        // the listen button of another screen opens the downloads screen too
        run.open("News");
        // The listen button opens the downloads screen. The sermon now playing, the downloaded
        // one, is listed first.
        run.front.findViewById(R.id.openListenImageButton).performClick();
        run.follow();
        ListView again = (ListView) run.front.findViewById(R.id.listView);
        assertEquals("Salt and Light", text(again.getChildAt(0), R.id.downloadedItemTextView));
    }

    @Test
    public void withTitlesDisabledOnlySeriesWithoutThumbnailShowTheirTitle() throws Exception {
        // Turns titles off for section 1 and removes the second series' image.
        run.edit("\"titlesenabled_1\": \"1\"", "\"titlesenabled_1\": \"0\"");
        run.edit("\"image\": \"https://appserve.example/userfiles/media/images/series2.png\"", "\"image\": \"\"");
        GridView grid = (GridView) run.startAndOpen("Sermons").findViewById(R.id.slide_right);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.title_textView).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.title_textView).getVisibility());
        assertEquals("Psalms of Hope", text(grid.getChildAt(1), R.id.title_textView));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        SFPlaylistActivity series = run.follow();
        // With titles off, the series screen hides its title and keeps its header image.
        assertEquals(View.GONE, series.findViewById(R.id.gamut_title).getVisibility());
        assertEquals(View.VISIBLE, series.findViewById(R.id.header_imageView).getVisibility());
    }

    /** Rows the lists recycle show their own item: the date box of a series without thumbnail, the play icon of a sermon not playing. */
    @Test
    public void recycledRowsShowTheirOwnItem() throws Exception {
        run.edit("\"image\": \"https://appserve.example/userfiles/media/images/series2.png\"", "\"image\": \"\"");
        AppRun.media(AUDIO + "3102.mp3", 3600000);
        GridView grid = (GridView) run.startAndOpen("Sermons").findViewById(R.id.slide_right);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.date_textView).getVisibility());
        // Passing grid child 0 as the convertView reuses the row of the series with a thumbnail
        // for the one without. The date box must become visible again.
        View psalms = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals(View.VISIBLE, psalms.findViewById(R.id.date_textView).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        SFPlaylistActivity series = run.follow();
        View row = openDetails(series, 0);
        row.findViewById(R.id.sermonPlayDate).performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));
        ImageView icon = (ImageView) row.findViewById(R.id.sermonPlayImageView);
        // The playing row shows the stop icon, identified by the resource its drawable was created
        // from.
        assertEquals(R.drawable.audio_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ListView list = (ListView) series.findViewById(R.id.sermons_ListView);
        // Rebinding the same row to position 1, a sermon that isn't playing, must set the same
        // ImageView back to the play icon.
        list.getAdapter().getView(1, row, list);
        assertEquals(R.drawable.audio_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void undownloadableFinishedAndFailedDownloadSermons() throws Exception {
        // Points the shepherd sermon's audio at a file that the server lacks.
        run.edit("sermon3103.mp3", "missing.mp3");
        // Makes the sermon without notes or video not downloadable.
        run.edit("\"notesurl\": \"\", \"videourl\": \"\", \"isdownloadable\": \"1\"", "\"notesurl\": \"\", \"videourl\": \"\", \"isdownloadable\": \"0\"");
        // A 3-second track, so two passes of 2 seconds each run past its end.
        AppRun.media(AUDIO + "3104.mp3", 3000);
        SFPlaylistActivity series = openSeries(1);

        // Songs in the Night, not downloadable, has no download button
        View row = openDetails(series, 0);
        assertEquals(View.INVISIBLE, series.findViewById(R.id.download_button).getVisibility());

        // played to its end, its saved progress goes back to 0
        row.findViewById(R.id.sermonPlayDate).performClick();
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));
        pass(2);
        SFSermonModel songs = app.getNowPlayingSermon();
        // Partway through, progress has been saved. Once the track has ended, playing stops and
        // the saved progress is back to 0.
        assertTrue(new SFSermonModel(songs.mId).mCurrentAudioProgress > 0);
        pass(2);
        assertFalse(app.isSermonPlaying);
        assertEquals(0, new SFSermonModel(songs.mId).mCurrentAudioProgress);

        // the server has no such audio: the download fails and nothing is saved
        series.onBackPressed();
        openDetails(series, 1);
        series.findViewById(R.id.download_button).performClick();
        // The button hides even when the download fails. The toast then reports the file that
        // couldn't be opened.
        assertTrue(run.idleUntil(() -> series.findViewById(R.id.download_button).getVisibility() == View.GONE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to open file: "));
        SFSermonModel shepherd = new SFSermonModel(app.getSfCurrentSermon().mId);
        // A failed download leaves an empty location, zero progress and no file in the media
        // folder.
        assertEquals("", shepherd.mAudioLocation);
        assertEquals(0, shepherd.mAudioDownloadProgress);
        assertEquals(0, new File(new SFConfig().mMediaAssetPath).list().length);
    }
}
