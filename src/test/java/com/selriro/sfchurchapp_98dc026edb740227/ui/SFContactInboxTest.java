/*
 * Walks the contact and inbox screens from the started app's menu through AppRun. It taps each
 * contact link and checks the intent it starts, changes the text size and sees it used on a post,
 * and opens each kind of inbox message. The last test edits the served content before start,
 * leaving one contact link blank and pointing an inbox message at a missing post. tap sends a raw
 * down and up, so the screens' own touch handling runs as it does for a finger.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selriro.sfchurchapp_98dc026edb740227.AppRun.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 3 and 4 of the menu issue: the contact screen (its text, its links, the text size) and
 * the inbox (its messages and what each kind opens), reached from the started app's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SFContactInboxTest
{
	@Rule
	public final AppRun run = AppRun.forEachTest();
	private final SFApplication app = SFApplication.getInstance();

	/** A finger's tap on the view: down and up, then whatever the tap posts. */
	private void tap(int id)
	{
		View view = run.front.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The touch lands at (1, 1) inside the view, with the up 50 ms after the down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// With a condition that is already true, this only lets the work the tap posted run.
		run.idleUntil(() -> true);
	}

	@Test
	public void contactShowsItsTextOpensEachLinkAndKeepsTheTextSize()
	{
		SFContactActivity contact = run.startAndOpen("Connect");
		WebView web = (WebView) contact.findViewById(R.id.connect_webView);
		assertTrue(run.page(web).contains("<p>We would love to hear from you."));

		// Each row is a view id, the action its intent must have and the data URI it must carry.
		Object[][] links = {
				{ R.id.sfEmailImageView, Intent.ACTION_SENDTO, "mailto:office@grace.example.org" },
				{ R.id.sfPhoneImageView, Intent.ACTION_DIAL, "tel:555-0142" },
				{ R.id.sfFacebookImageView, Intent.ACTION_VIEW, "https://www.facebook.com/gracecommunity" },
				{ R.id.sfTwitterImageView, Intent.ACTION_VIEW, "https://twitter.com/gracecommunity" },
				{ R.id.sfLogoFrame, Intent.ACTION_VIEW, "http://www.vendor.example/category/church-websites.html" },
				{ R.id.sfButtonRelativeLayout, Intent.ACTION_VIEW, "http://www.vendor.example/category/church-app.html" },
				{ R.id.sfLogoImageView, Intent.ACTION_VIEW, "http://www.vendor.example/category/church-app.html" } };
		for (Object[] link : links)
		{
			tap((Integer) link[0]);
			Intent intent = run.started();
			// Some links go through a chooser; the intent inside it is the one checked.
			if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
				intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(link[1], intent.getAction());
			assertEquals(link[2], intent.getDataString());
		}

		// a long press opens the size picker; the size chosen is stored and used from now on
		// (a phone's WebView provider hands the long press to View.performLongClick, which runs the
		// view's listener; Robolectric's WebView has no provider, so the host does that part)
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		assertEquals(View.VISIBLE, contact.findViewById(R.id.size_container).getVisibility());
		contact.findViewById(R.id.size_large).performClick();
		assertEquals(View.GONE, contact.findViewById(R.id.size_container).getVisibility());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.size_underline3).getVisibility());
		// The chosen size is stored in the app, and the page is reloaded with 20px text.
		assertEquals("size_large", app.getFontSize());
		assertTrue(run.page(web).contains("font-size:20px"));

		// Opening the first News post shows that the stored size also applies to the pages of
		// other screens.
		AdapterView<?> posts = (AdapterView<?>) run.open("News").findViewById(R.id.slide_right);
		posts.performItemClick(run.cell(posts, 0), 0, 0);
		assertTrue(run.page((WebView) run.follow().findViewById(R.id.content_webView)).contains("font-size:20px"));
	}

	@Test
	public void inboxListsMessagesNewestFirstAndOpensEachKind()
	{
		SFInboxActivity inbox = run.startAndOpen("Inbox");
		AdapterView<?> grid = (AdapterView<?>) inbox.findViewById(R.id.slide_right);
		// Three messages, listed newest first.
		assertEquals(3, grid.getCount());
		assertEquals("New sermon: Blessed Are the Poor in Spirit", text(run.cell(grid, 0), R.id.title_textView));
		assertEquals("New post: Volunteer Sunday", text(run.cell(grid, 1), R.id.title_textView));
		assertEquals("Service moved to 10am this Sunday", text(run.cell(grid, 2), R.id.title_textView));

		// a simple message: the alert with its link
		grid.performItemClick(run.cell(grid, 2), 2, 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Service moved to 10am this Sunday", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The alert's positive button opens the message's link.
		assertEquals("https://www.example.org/grace/news", run.started().getDataString());

		// a post message: that post
		grid.performItemClick(run.cell(grid, 1), 1, 0);
		SFBlogActivity post = run.follow();
		assertEquals("Volunteer Sunday", run.text(R.id.title_textView));
		post.onBackPressed();

		// a sermon message: that sermon's series
		grid = (AdapterView<?>) run.back().findViewById(R.id.slide_right);
		grid.performItemClick(run.cell(grid, 0), 0, 0);
		assertTrue(run.follow() instanceof SFPlaylistActivity);
		assertTrue(run.texts().contains("Sermon on the Mount"));
	}

	@Test
	public void anEmptyContactFieldIsDimmedAndAMissingPostIsReported() throws Exception
	{
		// The content is edited before start: the twitter link is blanked, and the post message
		// now points at id 2999, a post the content does not have.
		run.edit("\"twitter\": \"https://twitter.com/gracecommunity\"", "\"twitter\": \"\"");
		run.edit("\"externalid\": \"2002\"", "\"externalid\": \"2999\"");
		SFContactActivity contact = run.startAndOpen("Connect");
		View twitter = contact.findViewById(R.id.sfTwitterImageView);
		// A blank link dims its icon to 0.3 alpha, while a filled one stays fully opaque.
		assertEquals(0.3f, twitter.getAlpha(), 0.01f);
		assertEquals(1f, contact.findViewById(R.id.sfFacebookImageView).getAlpha(), 0.01f);
		tap(R.id.sfTwitterImageView);
		// Tapping the dimmed icon starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		contact.onBackPressed();
		run.back();
		AdapterView<?> grid = (AdapterView<?>) run.open("Inbox").findViewById(R.id.slide_right);
		grid.performItemClick(run.cell(grid, 1), 1, 0);
		// The message's post is missing, so an alert reports no content and no screen opens.
		assertEquals(app.getString(R.string.alert_no_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
