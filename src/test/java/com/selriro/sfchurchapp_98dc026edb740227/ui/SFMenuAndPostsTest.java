/*
 * Drives the started app through its menu and its posts and newsletter lists under Robolectric,
 * checking views, the application's shared fields and the intents that taps start. Each test gets
 * a fresh AppRun from the rule. A test may rewrite the sample content with run.edit before
 * run.start, then taps and lets the main looper run so that posted work finishes before it checks
 * anything. The menu's state is read in two places that must agree: SFApplication.isNavOpen and
 * the horizontal translation of the slide view.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selriro.sfchurchapp_98dc026edb740227.AppRun.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 1 and 2 of the menu issue: the menu (open, close, its sections, map, leaving-app links)
 * and the posts and newsletter lists with a post's page, from the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class SFMenuAndPostsTest
{
	/**
	 * A new AppRun for every test method, so content edits and started screens from one test don't
	 * carry into the next.
	 */
	@Rule
	public final AppRun run = AppRun.forEachTest();
	/**
	 * The application singleton. Its public isNavOpen field is the menu state that the screens
	 * change and assertMenu reads.
	 */
	private final SFApplication app = SFApplication.getInstance();

	private static void settle()
	{
		// Runs the paused main looper 300 ms of fake time ahead. The menu checks after each tap
		// rely on this span to let the slide finish before the translation is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void assertMenu(boolean open, View slide)
	{
		// Open means the flag is set and the slide view sits at left_open_position. Closed means
		// the flag is clear and the translation is 0. The 0.1 tolerance absorbs float rounding of
		// the dimension.
		assertEquals(open, app.isNavOpen);
		assertEquals(open ? app.getResources().getDimension(R.dimen.left_open_position) : 0f, slide.getTranslationX(), 0.1f);
	}

	@Test
	public void menuOpensClosesAndOpensEachKindOfSection()
	{
		Activity posts = run.start();
		View slide = posts.findViewById(R.id.slide_right);

		// The same button toggles: the first tap opens the menu and the second closes it.
		posts.findViewById(R.id.openMenuImageButton).performClick();
		settle();
		assertMenu(true, slide);
		posts.findViewById(R.id.openMenuImageButton).performClick();
		settle();
		assertMenu(false, slide);
		// A signed horizontal distance: +400 opens the menu and -400 closes it. No settle()
		// follows, so the check relies on the swipe helper leaving the menu in its final position.
		AppRun.swipe(slide, 150, 400);
		assertMenu(true, slide);
		AppRun.swipe(slide, 150, -400);
		assertMenu(false, slide);

		// assertEquals on lists compares element by element, so both the labels and their order
		// must match.
		assertEquals(Arrays.asList("News", "Sermons", "Newsletter", "Connect", "Visit Us", "Inbox", "Events", "Bible", "Live", "Give", "Website", "More"),
				run.menuLabels());

		// The map intent's query joins the sample's address and city, with spaces written as plus
		// signs.
		run.tapMenu("Visit Us");
		Intent map = run.started();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?q=12+Chapel+Street,+Springfield+IL", map.getDataString());

		// Each pair holds a menu label and the page its leaving screen must open.
		String[][] links = { { "Give", "https://give.example.org/grace" }, { "Website", "https://www.example.org/grace" } };
		for (String[] link : links)
		{
			// The leaving screen starts the view intent only on continue, and then finishes
			// itself. run.back returns to the posts screen for the next pair.
			SFMessageActivity leaving = run.open(link[0]);
			leaving.findViewById(R.id.continue_button).performClick();
			Intent page = run.started();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(link[1], page.getDataString());
			assertTrue(leaving.isFinishing());
			run.back();
		}

		assertTrue(run.open("Connect") instanceof SFContactActivity);
	}

	@Test
	public void theShownSectionOnlyClosesTheMenuAMapSkipsEmptyPartsAndTitlesCanBeOff() throws Exception
	{
		// Empties the address, so the map query below carries only the remaining part.
		run.edit("\"address\": \"12+Chapel+Street\"", "\"address\": \"\"");
		// Turns titles off for section 0, so a post's title now shows only when the post has no
		// thumbnail.
		run.edit("\"titlesenabled_0\": \"1\"", "\"titlesenabled_0\": \"0\"");
		// Takes the thumbnail from the newest post, which lands in cell 0.
		run.edit("\"thumbnail\": \"https://appserve.example/userfiles/media/images/post3.png\"", "\"thumbnail\": \"\"");
		Activity posts = run.start();

		posts.findViewById(R.id.openMenuImageButton).performClick();
		// Tapping the section already on screen only closes the menu. The null next-started
		// activity shows that nothing was launched.
		run.tapMenu("News");
		settle();
		assertMenu(false, posts.findViewById(R.id.slide_right));
		assertNull(shadowOf(app).getNextStartedActivity());

		run.tapMenu("Visit Us");
		assertEquals("http://maps.google.com/maps?q=Springfield+IL", run.started().getDataString());

		// titles off: a post with a thumbnail shows no title, one without shows it
		AdapterView<?> grid = (AdapterView<?>) posts.findViewById(R.id.slide_right);
		// Cell 0 has no thumbnail and keeps its title visible, while cell 1 has a thumbnail and
		// hides its title.
		assertEquals(View.VISIBLE, run.cell(grid, 0).findViewById(R.id.title_textView).getVisibility());
		assertEquals(View.GONE, run.cell(grid, 1).findViewById(R.id.title_textView).getVisibility());
	}

	@Test
	public void postsAndNewslettersListTheirItemsAndOpenThem() throws Exception
	{
		run.edit("\"thumbnail\": \"https://appserve.example/userfiles/media/images/post3.png\"", "\"thumbnail\": \"\"");
		// run.start returns the first section's screen, here the posts list.
		SFBlogBaseActivity posts = run.start();
		AdapterView<?> grid = (AdapterView<?>) posts.findViewById(R.id.slide_right);

		// newest first; a post without a thumbnail shows its date in the image's place
		assertEquals(3, grid.getCount());
		View advent = run.cell(grid, 0);
		View volunteer = run.cell(grid, 1);
		assertEquals("Advent Season Begins", text(advent, R.id.title_textView));
		assertEquals("Light the first candle with us this Sunday as we prepare for Christmas together.", text(advent, R.id.content_textView));
		// The grid's date box shows the upper-case month and day, a newline, then the year. The
		// post page below capitalises only the first letter of the month.
		assertEquals("DECEMBER 10\n2026", text(advent, R.id.date_textView));
		assertEquals(View.VISIBLE, advent.findViewById(R.id.date_textView).getVisibility());
		assertEquals("Volunteer Sunday", text(volunteer, R.id.title_textView));
		// Images load asynchronously, so the check polls with idleUntil instead of asserting once.
		assertTrue(run.idleUntil(() -> AppRun.imageShown(volunteer, R.id.imageView)));
		assertEquals(View.GONE, volunteer.findViewById(R.id.date_textView).getVisibility());

		grid.performItemClick(advent, 0, 0);
		// run.follow returns the post screen that the item click started.
		SFBlogActivity post = run.follow();
		assertEquals("Advent Season Begins", run.text(R.id.title_textView));
		assertEquals("December 10\n2026", run.text(R.id.date_textView));
		// page reads the HTML loaded into the WebView, and the content is matched by its opening
		// paragraph.
		assertTrue(run.page((WebView) post.findViewById(R.id.content_webView)).contains("<p>Light the first candle with us"));

		run.back();
		SFBlogBaseActivity newsletters = run.open("Newsletter");
		grid = (AdapterView<?>) newsletters.findViewById(R.id.slide_right);
		assertEquals(2, grid.getCount());
		View december = run.cell(grid, 0);
		assertEquals("December Newsletter", text(december, R.id.newsletterTitleTextView));
		assertEquals("Christmas services, the choir concert and the year-end giving report.", text(december, R.id.newsletterExcerptTextView));
		assertTrue(run.idleUntil(() -> AppRun.imageShown(december, R.id.newsletterMenuImageView)));
		// Newsletter rows set the date view to INVISIBLE, not GONE, so it still takes its space in
		// the row.
		assertEquals(View.INVISIBLE, december.findViewById(R.id.showDateTextView).getVisibility());
		assertEquals("November Newsletter", text(run.cell(grid, 1), R.id.newsletterTitleTextView));

		grid.performItemClick(december, 0, 0);
		post = run.follow();
		assertEquals("December Newsletter", run.text(R.id.title_textView));
		// Only the month word of the newsletter's date is checked.
		assertTrue(run.text(R.id.date_textView).startsWith("December "));
		assertTrue(run.page((WebView) post.findViewById(R.id.content_webView)).contains("<p>Christmas services, the choir concert"));
	}
}
