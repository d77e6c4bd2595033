/*
 * Drives the Bible screen end to end through AppRun, which starts the app against served content
 * and lets the test click, swipe and wait on the screen in front. Each test reaches the screen
 * from the menu and acts as a user would. It then checks the labels, the HTML last loaded into the
 * chapter WebView, the files under appfiles/bibles and the rows of bible_access_history and
 * bible_versions. The helpers row, holds and tap find list rows by their exact text and click
 * them, swipe sends a gesture to the chapter WebView, and shown reads what that WebView last
 * displayed.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Job 11, the Bible section, as a user runs it from a started app: AppServe serves two versions
 * (kjv, and esv with audio) of Genesis (2 chapters), Psalms (1) and John (2).
 */
@RunWith(RobolectricTestRunner.class)
public class SFBibleActivityTest {

    /**
     * Gives every test its own AppRun, through which it reaches the server's requests, the served
     * content folder and the activity in front.
     */
    @Rule
    public final AppRun run = AppRun.forEachTest();
    /**
     * The tests read the app's flags, files directory, strings and database through this object.
     */
    private final SFApplication app = SFApplication.getInstance();

    /** 1. From the menu: the first version's first chapter, fetched and recorded; the purge of a later start deletes it. */
    @Test
    public void opensTheFirstChapterAndALaterStartPurgesIt() {
        SFBibleActivity bible = run.startAndOpen("Bible");
        // The text is waited for instead of read at once, because the chapter must first be
        // fetched and then loaded into the page.
        assertTrue(run.idleUntil(() -> shown().contains("In the beginning God created")));
        assertEquals("KJV", run.text(R.id.bible_version_textView));
        assertEquals("Genesis 1", run.text(R.id.bible_book_textView));
        bible.findViewById(R.id.bible_book_textView).performClick();
        assertTrue(run.idleUntil(() -> run.texts().containsAll(Arrays.asList("GENESIS", "PSALMS", "JOHN"))));

        // A chapter read without downloading its version is still written under
        // version/book/chapter.html and recorded in bible_access_history.
        File chapter = new File(app.getFilesDir(), "appfiles/bibles/kjv/Gen/1.html");
        assertTrue(chapter.exists());
        assertEquals(1, app.getDb().query("SELECT id FROM bible_access_history WHERE path = 'kjv/Gen/1.html'").length);
        // ten days pass
        app.getDb().noReturnQuery("UPDATE bible_access_history SET access_time = access_time - 864000");
        // Launching again runs the start-up purge; with access_time moved back by 864000 seconds,
        // the recorded chapter counts as old, so its file and its history row both go.
        run.launch(new Intent(Intent.ACTION_MAIN));
        // idleUntil lets queued work run until the condition holds and reports whether it did, so
        // the deletion need not be finished when launch returns.
        assertTrue(run.idleUntil(() -> !chapter.exists()));
        assertEquals(0, app.getDb().query("SELECT id FROM bible_access_history").length);
    }

    /** 2. Picking a version, a book and a chapter changes text and labels; the next visit opens there. */
    @Test
    public void picksVersionBookAndChapterAndKeepsThePosition() {
        SFBibleActivity bible = run.startAndOpen("Bible");
        bible.findViewById(R.id.bible_version_textView).performClick();
        AbsListView versions = (AbsListView) bible.findViewById(R.id.bible_version_listView);
        tap(versions, "ESV");
        // Picking ESV reloads Genesis 1 from that version and closes the version list.
        assertTrue(run.idleUntil(() -> shown().contains("Genesis 1:1 (esv")));
        assertEquals("ESV", run.text(R.id.bible_version_textView));
        assertEquals(View.GONE, versions.getVisibility());

        bible.findViewById(R.id.bible_book_textView).performClick();
        AbsListView books = (AbsListView) bible.findViewById(R.id.bible_book_listView);
        // Opening a chapter takes two clicks: one on the book name opens the chapter grid inside
        // that row, and one on a chapter cell loads that chapter.
        row(books, "JOHN").findViewById(R.id.book_textView).performClick();
        // The John row is looked up again after the first click, so the grid is taken from the row
        // shown now.
        row((AbsListView) row(books, "JOHN").findViewById(R.id.chapter_gridView), "2").performClick();
        assertTrue(run.idleUntil(() -> shown().contains("John 2:1 (esv")));
        assertEquals("John 2", run.text(R.id.bible_book_textView));
        assertEquals(View.GONE, books.getVisibility());
        // The position is stored as version/book/chapter.html, the same form as the file paths
        // under appfiles/bibles.
        assertEquals("esv/John/2.html", new SFAppData().getBiblePosition());

        // A second visit from the menu opens at the stored position, not at the first version's
        // first chapter.
        run.startAndOpen("Bible");
        assertTrue(run.idleUntil(() -> shown().contains("John 2:1 (esv")));
        assertEquals("ESV", run.text(R.id.bible_version_textView));
        assertEquals("John 2", run.text(R.id.bible_book_textView));
    }

    /** A book row the list recycles for another book opens that book's chapters. */
    @Test
    public void aRecycledBookRowOpensItsOwnBook() {
        SFBibleActivity bible = run.startAndOpen("Bible");
        bible.findViewById(R.id.bible_book_textView).performClick();
        AbsListView books = (AbsListView) bible.findViewById(R.id.bible_book_listView);
        View john = row(books, "JOHN");
        john.findViewById(R.id.book_textView).performClick();
        // scrolled away and back, John's row now shows Genesis
        View genesis = books.getAdapter().getView(0, john, books);
        genesis.findViewById(R.id.book_textView).performClick();
        AbsListView chapters = (AbsListView) genesis.findViewById(R.id.chapter_gridView);
        assertEquals(View.VISIBLE, chapters.getVisibility());
        // Genesis has two chapters in the served content, so its grid holds two cells.
        assertEquals(2, chapters.getAdapter().getCount());
    }

    /** 3. Swipes move chapter by chapter across book ends, and stop at the first and the last chapter. */
    @Test
    public void swipesToNextAndPreviousChapterAcrossBooks() {
        run.startAndOpen("Bible");
        assertTrue(run.idleUntil(() -> shown().contains("Genesis 1")));
        // The served books hold five chapters in all (Genesis 2, Psalms 1, John 2), so the fourth
        // forward swipe from Genesis 1 reaches John 2 and the fifth leaves it there.
        String[] forward = { "Genesis 2", "Psalms 1", "John 1", "John 2", "John 2" };
        for (String chapter : forward) {
            swipe(-280);
            // The label is checked at once, but the page is waited for.
            assertEquals(chapter, run.text(R.id.bible_book_textView));
            assertTrue(chapter, run.idleUntil(() -> shown().contains("<h2>" + chapter + "</h2>")));
        }
        // Going back from John 2, the first four swipes each step back one chapter to Genesis 1,
        // and the fifth leaves it there.
        String[] back = { "John 1", "Psalms 1", "Genesis 2", "Genesis 1", "Genesis 1" };
        for (String chapter : back) {
            swipe(280);
            assertEquals(chapter, run.text(R.id.bible_book_textView));
        }
        // Each swipe also stores the position, so after the back swipes it points at kjv Genesis
        // 1.
        assertEquals("kjv/Gen/1.html", new SFAppData().getBiblePosition());
    }

    /** 4. Download a version (a second download meanwhile is refused), read it offline, delete it after the confirmation. */
    @Test
    public void downloadsReadsOfflineAndDeletesAVersion() throws Exception {
        SFBibleActivity bible = run.startAndOpen("Bible");
        AbsListView versions = (AbsListView) bible.findViewById(R.id.bible_version_listView);
        bible.findViewById(R.id.bible_version_textView).performClick();
        // The KJV download button is taken while the list is open, so it can be clicked later,
        // after the list has been closed and reopened during the ESV download.
        View kjv = row(versions, "KJV").findViewById(R.id.download_imageView);
        row(versions, "ESV").findViewById(R.id.download_imageView).performClick();
        // The flag is already set right after the click, before the list is opened again.
        assertTrue(app.isDownloadingBible);
        bible.findViewById(R.id.bible_version_textView).performClick();
        kjv.performClick();
        String refused = app.getString(R.string.alert_wait_for_download);
        // A second download asked for while one runs is refused with this toast.
        assertTrue(run.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        bible.findViewById(R.id.bible_version_textView).performClick();

        assertTrue(run.idleUntil(() -> !app.isDownloadingBible));
        File esv = new File(app.getFilesDir(), "appfiles/bibles/esv");
        assertTrue(new File(esv, "John/2.html").exists());
        // Only the version asked for is downloaded; no kjv chapters are written by it.
        assertFalse(new File(app.getFilesDir(), "appfiles/bibles/kjv/John/2.html").exists());
        assertEquals("ESV", run.text(R.id.bible_version_textView));
        assertTrue(run.idleUntil(() -> shown().contains("Genesis 1:1 (esv")));
        // the server loses the chapter: it is read from the device
        Files.delete(run.content.resolve("bibles/esv/Gen/2.html"));
        // Moves on to Genesis 2, whose server copy was just deleted, so the page can only come
        // from the downloaded file.
        swipe(-280);
        assertTrue(run.idleUntil(() -> shown().contains("Genesis 2:1 (esv")));
        // Reading a downloaded version adds no bible_access_history rows, unlike the fetched kjv
        // chapter in the first test.
        assertEquals(0, app.getDb().query("SELECT id FROM bible_access_history WHERE path LIKE 'esv/%'").length);

        bible.findViewById(R.id.bible_version_textView).performClick();
        // A long press on a version row asks whether to delete it, and the alert's positive button
        // confirms.
        row(versions, "ESV").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(run.idleUntil(() -> !esv.exists()));
        // Query results are strings, so the cleared flag reads as "0".
        assertEquals("0", app.getDb().query("SELECT is_downloaded FROM bible_versions WHERE abbreviation = 'esv'")[0][0]);
    }

    /** 5. Chapter audio of esv: play, pause, resume; other screens show it; a sermon play stops it. */
    @Test
    public void playsChapterAudioUntilASermonPlays() {
        // The chapter audio URL is built from the app's Bible URL resource and the esv Genesis 1
        // path; both URLs this test will play are passed to AppRun.media before playback starts.
        String audio = app.getString(R.string.sf_appbible_url) + "APP_ID_PLACEHOLDER/audio/esv/Gen/1.mp3";
        AppRun.media(audio, 60000);
        AppRun.media("https://appserve.example/userfiles/media/audio/sermon3101.mp3", 60000);
        SFBibleActivity bible = run.startAndOpen("Bible");
        View play = bible.findViewById(R.id.bible_play_imageView);
        // Play is hidden for kjv and shown once esv, the version with audio, is picked.
        assertEquals(View.GONE, play.getVisibility());
        bible.findViewById(R.id.bible_version_textView).performClick();
        tap((AbsListView) bible.findViewById(R.id.bible_version_listView), "ESV");
        assertEquals(View.VISIBLE, play.getVisibility());

        // Three clicks on the same button play, pause and resume; while paused, isBibleAudioPaused
        // is set and the player is not playing.
        play.performClick();
        assertTrue(run.idleUntil(() -> app.isBiblePlaying && app.getSfMediaPlayer().isPlaying()));
        play.performClick();
        assertTrue(app.isBibleAudioPaused);
        assertFalse(app.getSfMediaPlayer().isPlaying());
        play.performClick();
        assertTrue(app.getSfMediaPlayer().isPlaying());

        // The listen button leads to a screen that names the playing chapter, and the Sermons
        // screen names it too.
        bible.findViewById(R.id.openListenImageButton).performClick();
        run.follow();
        assertTrue(run.texts().toString(), run.texts().contains("Genesis, 1"));
        run.open("Sermons");
        assertTrue(run.texts().toString(), run.texts().contains("Genesis 1"));
        tap((AbsListView) run.front.findViewById(R.id.slide_right), "Sermon on the Mount");
        run.follow();
        AbsListView sermons = (AbsListView) run.front.findViewById(R.id.sermons_ListView);
        tap(sermons, "Blessed Are the Poor in Spirit");
        assertTrue(run.idleUntil(() -> app.isSermonDetailsOpen));
        // Starting a sermon clears isBiblePlaying at once, and isSermonPlaying is set once that
        // playback begins.
        row(sermons, "Blessed Are the Poor in Spirit").findViewById(R.id.sermonPlayDate).performClick();
        assertFalse(app.isBiblePlaying);
        assertTrue(run.idleUntil(() -> app.isSermonPlaying));
    }

    /** A refresh brings a version the server added; it lists each of its books once. */
    @Test
    public void aRefreshAddsANewVersionWithItsBooksOnce() throws Exception {
        run.start();
        assertTrue(run.syncEnded());
        // Replaces text in the served content so that the version list gains web, with the same
        // three books in the same order.
        run.edit("\"version\": [\"kjv\", \"esv\"],",
                "\"version\": [\"kjv\", \"esv\", \"web\"], \"web\": {\"full_name\": \"World+English+Bible\", \"copyright\": \"Public+domain\", "
                + "\"sync_version\": 1, \"language\": \"en\", \"api_provider\": \"\", \"api_key\": \"\", \"path\": \"\", \"access_time\": 0, \"book_info\": {"
                + "\"Gen\": {\"order\": 1, \"last_chapter\": 2, \"name\": \"Genesis\"}, \"Ps\": {\"order\": 2, \"last_chapter\": 1, \"name\": \"Psalms\"}, "
                + "\"John\": {\"order\": 3, \"last_chapter\": 2, \"name\": \"John\"}}},");
        Files.createDirectories(run.content.resolve("bibles/web/Gen"));
        // Only web Genesis 1 is served, copied from kjv, so the first page shows the kjv text.
        Files.copy(run.content.resolve("bibles/kjv/Gen/1.html"), run.content.resolve("bibles/web/Gen/1.html"));
        run.pressRefresh(0);
        // Checked right after the press, before any idling, so it shows the refresh started a
        // sync.
        assertTrue(app.isSyncing);
        assertTrue(run.syncEnded());

        SFBibleActivity bible = run.open("Bible");
        bible.findViewById(R.id.bible_version_textView).performClick();
        tap((AbsListView) bible.findViewById(R.id.bible_version_listView), "WEB");
        assertTrue(run.idleUntil(() -> shown().contains("In the beginning God created")));
        bible.findViewById(R.id.bible_book_textView).performClick();
        AbsListView books = (AbsListView) bible.findViewById(R.id.bible_book_listView);
        // The lookup waits until the book list is laid out before its texts are read.
        row(books, "JOHN");
        // Everything from GENESIS on must be exactly these three names, so no book of the new
        // version is listed twice.
        assertEquals(Arrays.asList("GENESIS", "PSALMS", "JOHN"), run.texts().subList(run.texts().indexOf("GENESIS"), run.texts().size()));
    }

    private void tap(AbsListView list, String text) {
        View row = row(list, text);
        // Runs the list's item listener with the row's position and an id of 0, as a tap on that
        // row would.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /**
     * A fast horizontal swipe over the chapter text; dx < 0 moves to the left. On a phone the
     * WebView takes the whole gesture; Robolectric's WebView lets the down fall through, so the
     * events are given to it directly.
     */
    private void swipe(int dx) {
        // The finger starts at x 300 for a left swipe and at x 20 for a right one, so a move of
        // 280 ends at 20 or 300 either way.
        AppRun.swipe(run.front.findViewById(R.id.bible_webView), dx < 0 ? 300 : 20, dx);
    }

    /** The shown row of the list or grid holding this text. */
    private View row(AbsListView list, String text) {
        // A one-element array lets the lambda hand back the row it found.
        View[] found = new View[1];
        // Only children the list has laid out are searched, so the row must be on screen;
        // idleUntil repeats the search while pending work runs.
        assertTrue("no row " + text, run.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (holds(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        // When no row is found the assertion fails first, so null is never returned.
        return found[0];
    }

    private static boolean holds(View view, String text) {
        // The text must match exactly, so "2" finds the chapter cell labelled 2 and not one
        // labelled 12.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        // Children are searched depth first, stopping at the first match.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private String shown() {
        WebView web = (WebView) run.front.findViewById(R.id.bible_webView);
        // Before any page is loaded there is no record, so an empty string is returned and
        // contains checks are false instead of failing.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
