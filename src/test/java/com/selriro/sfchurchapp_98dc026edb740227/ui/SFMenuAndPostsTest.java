package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 1 and 2 of the menu issue: the menu (open, close, its sections, map, leaving-app links)
 * and the posts and newsletter lists with a post's page, from the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class SFMenuAndPostsTest
{
	private AppRun run;
	private final SFApplication app = SFApplication.getInstance();

	@Before
	public void start() throws Exception
	{
		run = new AppRun();
	}

	@After
	public void stop()
	{
		run.stop();
	}

	/** Replaces text in the run's copy of objects.json before the app starts. */
	private void edit(String from, String to) throws Exception
	{
		Path objects = run.content.resolve("objects.json");
		String json = Files.readString(objects);
		assertTrue(from, json.contains(from));
		Files.writeString(objects, json.replace(from, to));
	}

	private static List<String> labels(ListView nav)
	{
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < nav.getCount(); i++)
			labels.add(text(nav.getAdapter().getView(i, null, nav), R.id.mainMenuItem));
		return labels;
	}

	/** Taps the menu entry with that label on the front screen. */
	private void tapMenu(String label)
	{
		ListView nav = (ListView) run.front.findViewById(R.id.mainNavListView);
		int i = labels(nav).indexOf(label);
		nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, 0);
	}

	/** The next intent the app started, once it has started one. */
	private Intent started()
	{
		Intent[] next = new Intent[1];
		assertTrue(run.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
		return next[0];
	}

	/** A fling across the view, to the right (dx > 0) or to the left, then the slide's 250 ms. */
	private static void swipe(View view, float dx)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150 + dx / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150 + dx, 200, 0));
		settle();
	}

	private static void settle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void assertMenu(boolean open, View slide)
	{
		assertEquals(open, app.isNavOpen);
		assertEquals(open ? app.getResources().getDimension(R.dimen.left_open_position) : 0f, slide.getTranslationX(), 0.1f);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The grid cell at that position, once laid out with its image loaded (when it has one). */
	private View cell(AdapterView<?> grid, int position)
	{
		run.idleUntil(() -> grid.getChildCount() > position);
		return grid.getChildAt(position);
	}

	private boolean imageShown(View cell, int id)
	{
		ImageView image = (ImageView) cell.findViewById(id);
		return run.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	private String page(WebView web)
	{
		run.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void menuOpensClosesAndOpensEachKindOfSection()
	{
		run.launch(new Intent(Intent.ACTION_MAIN));
		Activity posts = run.follow();
		View slide = posts.findViewById(R.id.slide_right);

		posts.findViewById(R.id.openMenuImageButton).performClick();
		settle();
		assertMenu(true, slide);
		posts.findViewById(R.id.openMenuImageButton).performClick();
		settle();
		assertMenu(false, slide);
		swipe(slide, 400);
		assertMenu(true, slide);
		swipe(slide, -400);
		assertMenu(false, slide);

		assertEquals(Arrays.asList("News", "Sermons", "Newsletter", "Connect", "Visit Us", "Inbox", "Events", "Bible", "Live", "Give", "Website", "More"),
				labels((ListView) posts.findViewById(R.id.mainNavListView)));

		tapMenu("Visit Us");
		Intent map = started();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?q=12+Chapel+Street,+Springfield+IL", map.getDataString());

		String[][] links = { { "Give", "https://give.example.org/grace" }, { "Website", "https://www.example.org/grace" } };
		for (String[] link : links)
		{
			tapMenu(link[0]);
			SFMessageActivity leaving = run.follow();
			leaving.findViewById(R.id.continue_button).performClick();
			Intent page = started();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(link[1], page.getDataString());
			assertTrue(leaving.isFinishing());
			run.back();
		}

		tapMenu("Connect");
		assertTrue(run.follow() instanceof SFContactActivity);
	}

	@Test
	public void theShownSectionOnlyClosesTheMenuAMapSkipsEmptyPartsAndTitlesCanBeOff() throws Exception
	{
		edit("\"address\": \"12+Chapel+Street\"", "\"address\": \"\"");
		edit("\"titlesenabled_0\": \"1\"", "\"titlesenabled_0\": \"0\"");
		edit("\"thumbnail\": \"https://appserve.example/userfiles/media/images/post3.png\"", "\"thumbnail\": \"\"");
		run.launch(new Intent(Intent.ACTION_MAIN));
		Activity posts = run.follow();

		posts.findViewById(R.id.openMenuImageButton).performClick();
		tapMenu("News");
		settle();
		assertMenu(false, posts.findViewById(R.id.slide_right));
		assertNull(shadowOf(app).getNextStartedActivity());

		tapMenu("Visit Us");
		assertEquals("http://maps.google.com/maps?q=Springfield+IL", started().getDataString());

		// titles off: a post with a thumbnail shows no title, one without shows it
		AdapterView<?> grid = (AdapterView<?>) posts.findViewById(R.id.slide_right);
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.title_textView).getVisibility());
		assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.title_textView).getVisibility());
	}

	@Test
	public void postsAndNewslettersListTheirItemsAndOpenThem() throws Exception
	{
		edit("\"thumbnail\": \"https://appserve.example/userfiles/media/images/post3.png\"", "\"thumbnail\": \"\"");
		run.launch(new Intent(Intent.ACTION_MAIN));
		SFBlogBaseActivity posts = run.follow();
		AdapterView<?> grid = (AdapterView<?>) posts.findViewById(R.id.slide_right);

		// newest first; a post without a thumbnail shows its date in the image's place
		assertEquals(3, grid.getCount());
		View advent = cell(grid, 0);
		View volunteer = cell(grid, 1);
		assertEquals("Advent Season Begins", text(advent, R.id.title_textView));
		assertEquals("Light the first candle with us this Sunday as we prepare for Christmas together.", text(advent, R.id.content_textView));
		assertEquals("DECEMBER 10\n2026", text(advent, R.id.date_textView));
		assertEquals(View.VISIBLE, advent.findViewById(R.id.date_textView).getVisibility());
		assertEquals("Volunteer Sunday", text(volunteer, R.id.title_textView));
		assertTrue(imageShown(volunteer, R.id.imageView));
		assertEquals(View.GONE, volunteer.findViewById(R.id.date_textView).getVisibility());

		grid.performItemClick(advent, 0, 0);
		SFBlogActivity post = run.follow();
		assertEquals("Advent Season Begins", text(post.getWindow().getDecorView(), R.id.title_textView));
		assertEquals("December 10\n2026", text(post.getWindow().getDecorView(), R.id.date_textView));
		assertTrue(page((WebView) post.findViewById(R.id.content_webView)).contains("<p>Light the first candle with us"));

		run.back();
		tapMenu("Newsletter");
		SFBlogBaseActivity newsletters = run.follow();
		grid = (AdapterView<?>) newsletters.findViewById(R.id.slide_right);
		assertEquals(2, grid.getCount());
		View december = cell(grid, 0);
		assertEquals("December Newsletter", text(december, R.id.newsletterTitleTextView));
		assertEquals("Christmas services, the choir concert and the year-end giving report.", text(december, R.id.newsletterExcerptTextView));
		assertTrue(imageShown(december, R.id.newsletterMenuImageView));
		assertEquals(View.INVISIBLE, december.findViewById(R.id.showDateTextView).getVisibility());
		assertEquals("November Newsletter", text(cell(grid, 1), R.id.newsletterTitleTextView));

		grid.performItemClick(december, 0, 0);
		post = run.follow();
		assertEquals("December Newsletter", text(post.getWindow().getDecorView(), R.id.title_textView));
		assertTrue(text(post.getWindow().getDecorView(), R.id.date_textView).startsWith("December "));
		assertTrue(page((WebView) post.findViewById(R.id.content_webView)).contains("<p>Christmas services, the choir concert"));
	}
}
