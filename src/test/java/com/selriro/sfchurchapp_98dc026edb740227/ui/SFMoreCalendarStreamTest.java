package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFNavMenuModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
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

    private AppRun run;
    private final SFApplication app = SFApplication.getInstance();

    @Before
    public void start() throws Exception {
        run = new AppRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** Changes the run's copy of objects.json before the app starts. */
    private void edit(String from, String to) throws Exception {
        Path objects = run.content.resolve("objects.json");
        String json = Files.readString(objects);
        assertTrue(from, json.contains(from));
        Files.writeString(objects, json.replace(from, to));
    }

    /** Launches the app, follows it to the first section and taps the section with that tag in the menu. */
    private <T extends Activity> T openSection(String tag) {
        run.launch(new Intent(Intent.ACTION_MAIN));
        Activity first = run.follow();
        SFNavMenuModel[] sections = app.getAppSections(false);
        int i = 0;
        while (!sections[i].mSfTag.equals(tag)) {
            i++;
        }
        ListView nav = (ListView) first.findViewById(R.id.mainNavListView);
        nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, 0);
        return run.follow();
    }

    /** The cell at that position, scrolled into view and laid out. */
    private View cell(AbsListView grid, int position) {
        grid.setSelection(position);
        assertTrue(run.idleUntil(() -> grid.getChildCount() > 0 && grid.getFirstVisiblePosition() <= position && position <= grid.getLastVisiblePosition()));
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static boolean imageShown(View cell) {
        ImageView image = (ImageView) cell.findViewById(R.id.imageView);
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String monthName(Calendar month) {
        return month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + month.get(Calendar.YEAR);
    }

    /** The days of the month shown whose cells carry the event mark. */
    private List<Integer> markedDays(SFCalendarActivity calendar, Calendar month) {
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int lead = first.get(Calendar.DAY_OF_WEEK) - 1;
        GridView grid = (GridView) calendar.findViewById(R.id.gridview_calendar);
        List<Integer> days = new ArrayList<Integer>();
        for (int day = 1; day <= first.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            if (cell(grid, lead + day - 1).findViewById(R.id.imageView_calendar_notification).getVisibility() == View.VISIBLE) {
                days.add(day);
            }
        }
        return days;
    }

    @Test
    public void moreGridShowsSubSectionsAndOpensThem() {
        SFMoreActivity more = openSection("more");
        GridView grid = (GridView) more.findViewById(R.id.slide_right);
        assertEquals(2, grid.getCount());
        View prayer = cell(grid, 0);
        View youth = cell(grid, 1);
        assertEquals("Prayer Requests", text(prayer, R.id.title_textView));
        assertEquals("Youth Centre", text(youth, R.id.title_textView));
        assertTrue(imageShown(prayer) && imageShown(youth));

        grid.performItemClick(youth, 1, 0);
        assertEquals("http://maps.google.com/maps?q=40+Market+Square,+Springfield+IL", shadowOf(app).getNextStartedActivity().getDataString());

        grid.performItemClick(prayer, 0, 0);
        assertTrue(run.follow() instanceof SFMessageActivity);
        assertEquals("https://www.example.org/grace/prayer", app.currentLink);
    }

    @Test
    public void moreGridShowsATitleWhereTitlesAreOnOrThereIsNoThumbnail() throws Exception {
        edit("\"titlesenabled_11\": \"1\"", "\"titlesenabled_11\": \"0\"");
        edit("\"image_12\": \"https://appserve.example/userfiles/media/images/more_prayer.png\"", "\"image_12\": \"\"");
        SFMoreActivity more = openSection("more");
        GridView grid = (GridView) more.findViewById(R.id.slide_right);
        View prayer = cell(grid, 0);
        View youth = cell(grid, 1);
        assertEquals("Prayer Requests", text(prayer, R.id.title_textView));
        assertFalse(imageShown(prayer));
        assertNull(text(youth, R.id.title_textView));
        assertTrue(imageShown(youth));
    }

    @Test
    public void calendarShowsTheMonthADaysEventsAndAnEvent() {
        SFCalendarActivity calendar = openSection("calendar");
        Calendar month = Calendar.getInstance();
        View window = calendar.getWindow().getDecorView();
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        assertEquals(Arrays.asList(6, 16, 20), markedDays(calendar, month));

        // the 6th: its events, the first event's details, and its location on the map
        month.set(Calendar.DAY_OF_MONTH, 1);
        GridView grid = (GridView) calendar.findViewById(R.id.gridview_calendar);
        cell(grid, month.get(Calendar.DAY_OF_WEEK) - 1 + 5).performClick();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_events).getVisibility());
        View row = cell((ListView) calendar.findViewById(R.id.event_list), 0);
        assertEquals("Sunday Service", text(row, R.id.textView_title));
        row.performClick();
        View details = calendar.findViewById(R.id.event_details);
        assertEquals("Sunday Service", text(details, R.id.textView_title_details));
        assertEquals("Morning worship", text(details, R.id.textView_description_details));
        String date = text(details, R.id.textView_date_details);
        assertTrue(date, date.contains(" 6, " + month.get(Calendar.YEAR)) && date.endsWith("From 10:00 AM  until 11:30 AM "));
        calendar.findViewById(R.id.textView_location_details).performClick();
        assertEquals("http://maps.google.com/maps?q=Main%20Hall", shadowOf(app).getNextStartedActivity().getDataString());

        // the next month holds the last events
        calendar.findViewById(R.id.imageView_nextMonth).performClick();
        month.add(Calendar.MONTH, 1);
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        assertEquals(Arrays.asList(3, 17), markedDays(calendar, month));
    }

    @Test
    public void calendarMovesOnlyBetweenTheFirstAndLastMonthsWithEvents() throws Exception {
        edit("{\"month\": 0, \"day\": 6", "{\"month\": -2, \"day\": 6");
        SFCalendarActivity calendar = openSection("calendar");
        View window = calendar.getWindow().getDecorView();
        View prev = calendar.findViewById(R.id.imageView_prevMonth);
        View next = calendar.findViewById(R.id.imageView_nextMonth);
        Calendar month = Calendar.getInstance();
        assertEquals(View.VISIBLE, prev.getVisibility());

        prev.performClick();
        prev.performClick();
        month.add(Calendar.MONTH, -2);
        assertEquals(monthName(month), text(window, R.id.textView_month_name));
        assertEquals(Arrays.asList(6), markedDays(calendar, month));
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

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
        SFVideoStreamActivity stream = openSection("stream");
        GridView grid = (GridView) stream.findViewById(R.id.slide_right);
        View upcoming = cell(grid, 2);
        assertTrue(run.idleUntil(() -> imageShown(upcoming)));
        assertEquals("Christmas Eve", text(upcoming, R.id.title_textView));
        assertEquals("UPCOMING", text(upcoming, R.id.sf_textview_status));
        grid.performItemClick(upcoming, 2, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        View archive = cell(grid, 1);
        assertEquals("Advent Service", text(archive, R.id.title_textView));
        assertNull(text(archive, R.id.sf_textview_status));
        View live = cell(grid, 0);
        assertTrue(run.idleUntil(() -> imageShown(live)));
        assertEquals("Sunday Live", text(live, R.id.title_textView));
        assertEquals("LIVE", text(live, R.id.sf_textview_status));
        grid.performItemClick(live, 0, 0);
        SFVideoPlayerActivity player = run.follow();
        String html = shadowOf((WebView) player.findViewById(R.id.sf_video_webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("https://www.youtube.com/embed/gccLive0001"));
    }

    @Test
    public void boxCastItemOpensItsContentInAnotherApp() throws Exception {
        edit("\"streamid\": \"gcc-live\", \"source\": \"YouTube\"", "\"streamid\": \"gcc-boxcast\", \"source\": \"BoxCast\"");
        SFVideoStreamActivity stream = openSection("stream");
        GridView grid = (GridView) stream.findViewById(R.id.slide_right);
        grid.performItemClick(cell(grid, 1), 1, 0);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://appserve.example/userfiles/media/video/sermon3103.mp4", video.getDataString());
    }

    @Test
    public void otherStreamOpensItsUrlThroughTheLeavingScreen() throws Exception {
        edit("\"source\": \"YouTube\"", "\"source\": \"Other\"");
        SFVideoStreamActivity stream = openSection("stream");
        assertTrue(stream.isFinishing());
        SFMessageActivity message = run.follow();
        message.findViewById(R.id.continue_button).performClick();
        assertEquals("https://www.youtube.com/channel/gcc-live", shadowOf(app).getNextStartedActivity().getDataString());
        // the closed stream screen fetched no feed
        assertFalse(run.server.requests.toString(), run.server.requests.toString().contains("getLiveFeedItems"));
    }
}
