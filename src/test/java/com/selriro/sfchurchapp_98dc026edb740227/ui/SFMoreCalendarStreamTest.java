/*
 * Opens the More grid, the events calendar and the live stream list from the menu of the first
 * screen, and checks each screen's cells, taps and outgoing intents. The local helpers scroll a
 * grid cell into view before reading it, and read a text only while it is visible. They also map
 * calendar days to grid positions using the weekday of the month's first day. Tests that change
 * the sample call run.edit before starting. Network behaviour is checked through the requests that
 * run.server records, or by stopping the server.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Jobs 5-7 of the menu issue: the More grid, the calendar and the video streams, each opened from
 * the menu of the first section. The sample's events fall on days of this month and the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SFMoreCalendarStreamTest {

    /**
     * A new AppRun for every test, so edits to the sample content stay within that test.
     */
    @Rule
    public final AppRun run = AppRun.forEachTest();
    /**
     * The application singleton, read here for currentLink and for the activities it started.
     */
    private final SFApplication app = SFApplication.getInstance();

    /** The cell at that position, scrolled into view and laid out. */
    private View cell(AbsListView grid, int position) {
        // setSelection scrolls the grid, but its children are laid out on a later pass. The wait
        // therefore checks that the position falls inside the visible range before indexing.
        grid.setSelection(position);
        assertTrue(run.idleUntil(() -> grid.getChildCount() > 0 && grid.getFirstVisiblePosition() <= position && position <= grid.getLastVisiblePosition()));
        // Children are indexed from the first visible position, so position 7 with first visible
        // position 4 is child 3.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Returns null for both INVISIBLE and GONE, so a hidden text can be checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String monthName(Calendar month) {
        // The long month name, two spaces, then the year, in the default locale, matching the
        // calendar's header text.
        return month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + month.get(Calendar.YEAR);
    }

    /** The days of the month shown whose cells carry the event mark. */
    private List<Integer> markedDays(SFCalendarActivity calendar, Calendar month) {
        // Works on a clone so that the caller's month keeps its day.
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday, so lead is the number of cells before day 1 in a week
        // starting on Sunday. A month whose 1st falls on a Wednesday (4) has lead 3, which puts
        // day 1 at position 3.
        int lead = first.get(Calendar.DAY_OF_WEEK) - 1;
        GridView grid = (GridView) calendar.findViewById(R.id.gridview_calendar);
        List<Integer> days = new ArrayList<Integer>();
        // getActualMaximum gives the length of this month, from 28 to 31 days.
        for (int day = 1; day <= first.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            // Each day's cell is scrolled into view before its event mark is read.
            if (cell(grid, lead + day - 1).findViewById(R.id.imageView_calendar_notification).getVisibility() == View.VISIBLE) {
                days.add(day);
            }
        }
        return days;
    }

    @Test
    public void moreGridShowsSubSectionsAndOpensThem() {
        // Starts the app and opens the named section from the menu, returning that section's
        // screen.
        SFMoreActivity more = run.startAndOpen("More");
        GridView grid = (GridView) more.findViewById(R.id.slide_right);
        assertEquals(2, grid.getCount());
        View prayer = cell(grid, 0);
        View youth = cell(grid, 1);
        assertEquals("Prayer Requests", text(prayer, R.id.title_textView));
        assertEquals("Youth Centre", text(youth, R.id.title_textView));
        assertTrue(AppRun.imageShown(prayer, R.id.imageView) && AppRun.imageShown(youth, R.id.imageView));

        // The youth item is a location, so its tap starts a map view intent rather than a screen.
        grid.performItemClick(youth, 1, 0);
        assertEquals("http://maps.google.com/maps?q=40+Market+Square,+Springfield+IL", shadowOf(app).getNextStartedActivity().getDataString());

        // The prayer link goes through the leaving screen, and the application keeps the link it
        // will open in currentLink.
        grid.performItemClick(prayer, 0, 0);
        assertTrue(run.follow() instanceof SFMessageActivity);
        assertEquals("https://www.example.org/grace/prayer", app.currentLink);
    }

    /** The first start fetches the sub-section images of every More section, not only the first's. */
    @Test
    public void aSecondMoreSectionsImagesAreFetched() throws Exception {
        // Gives the new sub-section an image file that the content server can serve.
        Files.copy(run.content.resolve("userfiles/media/images/more_youth.png"), run.content.resolve("userfiles/media/images/more_kids.png"));
        // Adds a second More section (externalid 115) and a link whose parentid 115 places it
        // under that section. The replaced tag_13 entry is written again at the end, so it is
        // kept.
        run.edit("\"tag_13\": \"location\"", "\"tag_14\": \"more\", \"title_14\": \"Ministries\", \"priority_14\": \"14\", \"externalid_14\": \"115\", "
                + "\"titlesenabled_14\": \"1\", \"layout_14\": \"0\", \"parentid_14\": \"0\", \"image_14\": \"\", \"tag_15\": \"link\", \"title_15\": \"Kids\", "
                + "\"priority_15\": \"15\", \"externalid_15\": \"116\", \"titlesenabled_15\": \"1\", \"layout_15\": \"0\", \"parentid_15\": \"115\", "
                + "\"image_15\": \"https://appserve.example/userfiles/media/images/more_kids.png\", \"tag_13\": \"location\"");
        run.start();
        // The request log shows that the new section's image was fetched at start, without More
        // ever being opened.
        assertTrue(run.server.requests.contains("/userfiles/media/images/more_kids.png"));
    }

    @Test
    public void moreGridShowsATitleWhereTitlesAreOnOrThereIsNoThumbnail() throws Exception {
        // Turns titles off for section 11, so only items without an image show their title.
        run.edit("\"titlesenabled_11\": \"1\"", "\"titlesenabled_11\": \"0\"");
        // Removes the prayer item's image.
        run.edit("\"image_12\": \"https://appserve.example/userfiles/media/images/more_prayer.png\"", "\"image_12\": \"\"");
        SFMoreActivity more = run.startAndOpen("More");
        GridView grid = (GridView) more.findViewById(R.id.slide_right);
        View prayer = cell(grid, 0);
        View youth = cell(grid, 1);
        // Prayer now has no image and shows its title. Youth keeps its image, so its title is
        // hidden and text returns null.
        assertEquals("Prayer Requests", text(prayer, R.id.title_textView));
        assertFalse(AppRun.imageShown(prayer, R.id.imageView));
        assertNull(text(youth, R.id.title_textView));
        assertTrue(AppRun.imageShown(youth, R.id.imageView));
    }

    @Test
    public void calendarShowsTheMonthADaysEventsAndAnEvent() {
        SFCalendarActivity calendar = run.startAndOpen("Events");
        Calendar month = Calendar.getInstance();
        View window = calendar.getWindow().getDecorView();
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        // Days 6, 16 and 20 carry the event mark in the current month.
        assertEquals(Arrays.asList(6, 16, 20), markedDays(calendar, month));

        // the 6th: its events, the first event's details, and its location on the map
        month.set(Calendar.DAY_OF_MONTH, 1);
        GridView grid = (GridView) calendar.findViewById(R.id.gridview_calendar);
        // Day 6 lies five cells after day 1, at the weekday of the 1st minus 1, plus 5.
        cell(grid, month.get(Calendar.DAY_OF_WEEK) - 1 + 5).performClick();
        // Tapping a marked day shows the list of that day's events.
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_events).getVisibility());
        View row = cell((ListView) calendar.findViewById(R.id.event_list), 0);
        assertEquals("Sunday Service", text(row, R.id.textView_title));
        row.performClick();
        View details = calendar.findViewById(R.id.event_details);
        assertEquals("Sunday Service", text(details, R.id.textView_title_details));
        assertEquals("Morning worship", text(details, R.id.textView_description_details));
        String date = text(details, R.id.textView_date_details);
        // The first argument is the failure message, so a mismatch prints the whole date text.
        assertTrue(date, date.contains(" 6, " + month.get(Calendar.YEAR)) && date.endsWith("From 10:00 AM  until 11:30 AM "));
        calendar.findViewById(R.id.textView_location_details).performClick();
        // The location's map query is percent-encoded (%20 for a space), unlike the plus-joined
        // address that the menu's Visit Us item builds.
        assertEquals("http://maps.google.com/maps?q=Main%20Hall", shadowOf(app).getNextStartedActivity().getDataString());

        // the next month holds the last events
        calendar.findViewById(R.id.imageView_nextMonth).performClick();
        // Advances the month in step with the next-month tap, so monthName matches the header.
        month.add(Calendar.MONTH, 1);
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        assertEquals(Arrays.asList(3, 17), markedDays(calendar, month));
    }

    @Test
    public void calendarMovesOnlyBetweenTheFirstAndLastMonthsWithEvents() throws Exception {
        // Moves the day-6 event two months back, so the first month with events is two months
        // before the current one.
        run.edit("{\"month\": 0, \"day\": 6", "{\"month\": -2, \"day\": 6");
        SFCalendarActivity calendar = run.startAndOpen("Events");
        View window = calendar.getWindow().getDecorView();
        View prev = calendar.findViewById(R.id.imageView_prevMonth);
        View next = calendar.findViewById(R.id.imageView_nextMonth);
        Calendar month = Calendar.getInstance();
        // The previous arrow shows because earlier months hold events.
        assertEquals(View.VISIBLE, prev.getVisibility());

        prev.performClick();
        prev.performClick();
        month.add(Calendar.MONTH, -2);
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        assertEquals(Arrays.asList(6), markedDays(calendar, month));
        // At the first month with events, the previous arrow is GONE while the next arrow stays.
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // Three taps from two months back reach the month after the current one, the last month
        // with events, where the next arrow hides.
        for (int i = 0; i < 3; i++) {
            next.performClick();
        }
        month.add(Calendar.MONTH, 3);
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, prev.getVisibility());
    }

    @Test
    public void streamShowsItsLiveFeedAndOpensItsVideos() {
        SFVideoStreamActivity stream = run.startAndOpen("Live");
        GridView grid = (GridView) stream.findViewById(R.id.slide_right);
        // Position 2 holds the upcoming item. Tapping it starts nothing, as the null check below
        // shows.
        View upcoming = cell(grid, 2);
        assertTrue(run.idleUntil(() -> AppRun.imageShown(upcoming, R.id.imageView)));
        assertEquals("Christmas Eve", text(upcoming, R.id.title_textView));
        assertEquals("UPCOMING", text(upcoming, R.id.sf_textview_status));
        grid.performItemClick(upcoming, 2, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        View archive = cell(grid, 1);
        assertEquals("Advent Service", text(archive, R.id.title_textView));
        // The archive item's status view is hidden, so text returns null.
        assertNull(text(archive, R.id.sf_textview_status));
        View live = cell(grid, 0);
        assertTrue(run.idleUntil(() -> AppRun.imageShown(live, R.id.imageView)));
        assertEquals("Sunday Live", text(live, R.id.title_textView));
        assertEquals("LIVE", text(live, R.id.sf_textview_status));
        grid.performItemClick(live, 0, 0);
        // The live item opens the player. The player loads its HTML into the WebView with
        // loadDataWithBaseURL, and that HTML must contain the stream's embed address.
        SFVideoPlayerActivity player = run.follow();
        WebView web = (WebView) player.findViewById(R.id.sf_video_webView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("https://www.youtube.com/embed/gccLive0001"));

        // the embedded player paused while the user was away runs again on return
        run.leaveAndReturn();
        // leaving and returning must call both the WebView's onPause and its onResume.
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
    }

    /** A live feed the network can't deliver is reported. */
    @Test
    public void aFeedThatCannotBeFetchedShowsAnError() {
        run.start();
        // Waits until the start-up sync has ended before stopping the server, so only the later
        // feed request meets the stopped server.
        assertTrue(run.syncEnded());
        run.server.stop();
        run.open("Live");
        // String.valueOf turns a missing toast into "null", so startsWith fails the wait instead
        // of throwing.
        assertTrue(run.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network error: ")));
    }

    @Test
    public void boxCastItemOpensItsContentInAnotherApp() throws Exception {
        // Switches the stream's source, so its items open their media in another app through a
        // view intent.
        run.edit("\"streamid\": \"gcc-live\", \"source\": \"YouTube\"", "\"streamid\": \"gcc-boxcast\", \"source\": \"BoxCast\"");
        SFVideoStreamActivity stream = run.startAndOpen("Live");
        GridView grid = (GridView) stream.findViewById(R.id.slide_right);
        grid.performItemClick(cell(grid, 1), 1, 0);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://appserve.example/userfiles/media/video/sermon3103.mp4", video.getDataString());
    }

    @Test
    public void otherStreamOpensItsUrlThroughTheLeavingScreen() throws Exception {
        // With this source, opening Live finishes the stream screen at once and hands its URL to
        // the leaving screen.
        run.edit("\"source\": \"YouTube\"", "\"source\": \"Other\"");
        SFVideoStreamActivity stream = run.startAndOpen("Live");
        assertTrue(stream.isFinishing());
        SFMessageActivity message = run.follow();
        message.findViewById(R.id.continue_button).performClick();
        assertEquals("https://www.youtube.com/channel/gcc-live", shadowOf(app).getNextStartedActivity().getDataString());
        // the closed stream screen fetched no feed
        assertFalse(run.server.requests.toString(), run.server.requests.toString().contains("getLiveFeedItems"));
    }
}
