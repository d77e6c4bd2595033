package com.selriro.sfchurchapp_98dc026edb740227.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.selriro.sfchurchapp_98dc026edb740227.AppRun;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonSeriesModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFBlogBaseActivity;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFInboxActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The sync jobs as users run them: first and second start, refresh, full refresh and a push opened
 * from its notification, with AppServe on a copy of the sample content.
 */
@RunWith(RobolectricTestRunner.class)
public class SFBackgroundSyncTest
{
	@Rule
	public final AppRun run = AppRun.forEachTest();

	@Test
	public void firstStartDownloadsOnceThenShowsFirstSection() throws Exception
	{
		// First start with no sync yet: the splash shows its connecting footer.
		Activity splash = run.launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.connecting_footer).getVisibility());
		assertTrue(run.follow() instanceof SFBlogBaseActivity);
		assertTrue(run.texts().contains("Advent Season Begins"));
		assertTrue(run.syncEnded());
		assertTrue(new SFConfig().mLastSync > 1);
		// Counting from request 0, inapp.zip and prebaked are each asked for exactly once.
		assertEquals(1, asked(0, "inapp.zip"));
		assertEquals(1, asked(0, "prebaked"));

		// Requests are counted from here, so only the second start's requests are seen.
		int before = run.server.requests.size();
		splash = run.launch(new Intent(Intent.ACTION_MAIN));
		// After a sync has completed, the second start shows no connecting footer.
		assertEquals(View.GONE, splash.findViewById(R.id.connecting_footer).getVisibility());
		assertTrue(run.follow() instanceof SFBlogBaseActivity);
		assertTrue(run.texts().contains("Advent Season Begins"));
		assertTrue(run.syncEnded());
		assertEquals(0, asked(before, "inapp.zip") + asked(before, "prebaked"));
		// The second start only compares hashes and downloads no content again.
		assertEquals(1, asked(before, "getHashes"));
	}

	@Test
	public void refreshBringsNewChangedAndRemovedObjects() throws Exception
	{
		run.start();
		assertTrue(run.syncEnded());
		int before = run.server.requests.size();
		run.pressRefresh(0);
		assertTrue(run.syncEnded());
		assertEquals(1, asked(before, "getHashes"));
		// Unchanged content: the hashes are compared and no object group is asked for.
		assertEquals(0, asked(before, "getObjectGroup"));

		JSONArray objects = objects();
		// active 0 turns an object off. Titles are stored with '+' for spaces, as the sample
		// content stores them.
		find(objects, 2001).put("active", 0);
		find(objects, 3103).put("active", 0);
		find(objects, 2002).put("title", "Volunteer+Sunday+moves+to+May");
		// A copy of 3104, made through toString so 3104 itself is unchanged, with a new id, title
		// and date. That gives a new sermon in the same series.
		objects.put(new JSONObject(find(objects, 3104).toString()).put("id", 3105).put("title", "Hope+Renewed").put("sermondate", "1796900000"));
		save(objects);
		before = run.server.requests.size();
		run.pressRefresh(0);
		assertTrue(run.syncEnded());
		assertEquals(1, asked(before, "getObjectGroup"));

		List<String> sermons = new ArrayList<String>();
		// Series 3002 should now hold the new sermon 3105 and no longer hold 3103.
		for (SFSermonModel sermon : SFSermonSeriesModel.objectFromExternalId(3002).sermonsForSeries())
			sermons.add(sermon.mTitle);
		// the new sermon is in its series, the one turned off is gone
		assertEquals("[Hope Renewed, Songs in the Night]", sermons.toString());

		// the posts screen shows the new data when it is opened again: Sermons, then News
		run.open("Sermons");
		run.open("News");
		List<String> texts = run.texts();
		assertTrue(texts.toString(), texts.contains("Volunteer Sunday moves to May"));
		assertFalse(texts.contains("Volunteer Sunday"));
		// Welcome to Grace Community is gone
		assertEquals(2, ((GridView) run.front.findViewById(R.id.slide_right)).getAdapter().getCount());
	}

	@Test
	public void fullRefreshWipesAndSyncsAgain() throws Exception
	{
		run.start();
		assertTrue(run.syncEnded());
		int before = run.server.requests.size();
		// pressRefresh(6000) asks for a full refresh, unlike pressRefresh(0); isDoingFullSync
		// turns on at once.
		run.pressRefresh(6000);
		assertTrue(SFApplication.getInstance().isDoingFullSync);
		assertTrue(run.follow() instanceof SFBlogBaseActivity);
		// The full sync is over only when both flags are off.
		assertTrue(run.idleUntil(() -> !SFApplication.getInstance().isDoingFullSync && !SFApplication.getInstance().isSyncing));
		assertEquals(1, asked(before, "inapp.zip"));
		assertEquals(1, asked(before, "prebaked"));
		assertTrue(run.texts().contains("Advent Season Begins"));
		assertTrue(new SFConfig().mLastSync > 1);
	}

	/** A full refresh asked for while a sync runs deletes nothing under it and starts no second sync. */
	@Test
	public void fullRefreshDuringASyncLeavesTheData() throws Exception
	{
		run.start();
		assertTrue(run.syncEnded());
		int before = run.server.requests.size();
		// Makes it look as if a sync is running.
		SFApplication.getInstance().isSyncing = true;
		run.pressRefresh(6000);
		assertFalse(SFApplication.getInstance().isDoingFullSync);
		assertTrue(new SFConfig().mLastSync > 1);
		// No request at all: the full refresh started no download.
		assertEquals(before, run.server.requests.size());
		// Set back so nothing later in the test sees a sync that never ends.
		SFApplication.getInstance().isSyncing = false;
	}

	/** A refresh whose hash file the server can't give ends the sync, so the next refresh runs. */
	@Test
	public void failedHashDownloadEndsTheSync() throws Exception
	{
		run.start();
		assertTrue(run.syncEnded());
		// "[" is not valid JSON, so the hash file the server gives can't be read.
		Files.write(run.content.resolve("objects.json"), "[".getBytes("UTF-8"));
		run.pressRefresh(0);
		assertTrue(run.syncEnded());
	}

	@Test
	public void simplePushShowsItsLinkAndTheRefreshedInbox() throws Exception
	{
		run.start();
		assertTrue(run.syncEnded());
		addInboxItem("Choir+practice+moved", "https://www.example.org/grace/choir", "0", "simple");
		// Channel "0" with a url extra: the simple push.
		openPush("0", "url", "https://www.example.org/grace/choir");
		// the alert shows what was stored: the push's link
		assertEquals("https://www.example.org/grace/choir", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(run.follow() instanceof SFInboxActivity);
		assertTrue(run.texts().toString(), run.texts().contains("Choir practice moved"));
		assertTrue(run.texts().contains("Service moved to 10am this Sunday"));
	}

	@Test
	public void sermonPushFetchesItAndShowsTheRefreshedInbox() throws Exception
	{
		run.start();
		assertTrue(run.syncEnded());
		addInboxItem("Listen+again%3A+Salt+and+Light", "", "3102", "sermon");
		int before = run.server.requests.size();
		// Channel "1" with an id extra: the sermon push.
		openPush("1", "id", "3102");
		assertTrue(run.follow() instanceof SFInboxActivity);
		assertTrue(run.texts().toString(), run.texts().contains("Listen again: Salt and Light"));
		// the stored id was fetched
		assertTrue(run.idleUntil(() -> asked(before, "oid=[3102]") == 1 && !SFApplication.getInstance().isSyncing));

		// a later change to that sermon is fetched once, not on every refresh
		JSONArray objects = objects();
		find(objects, 3102).put("title", "Salt+and+Light+%28revisited%29");
		save(objects);
		int changed = run.server.requests.size();
		run.pressRefresh(0);
		assertTrue(run.syncEnded());
		// The changed sermon is asked for once by id after its content changed.
		assertEquals(1, asked(changed, "oid=[3102]"));
		int after = run.server.requests.size();
		run.pressRefresh(0);
		assertTrue(run.syncEnded());
		// A second refresh with nothing changed asks for no object group. The message lists the
		// requests made, to show what was asked for instead.
		assertEquals(run.server.requests.subList(after, run.server.requests.size()).toString(), 0, asked(after, "getObjectGroup"));
	}

	private JSONArray objects() throws Exception
	{
		return new JSONArray(new String(Files.readAllBytes(run.content.resolve("objects.json")), "UTF-8"));
	}

	private void save(JSONArray objects) throws Exception
	{
		Files.write(run.content.resolve("objects.json"), objects.toString().getBytes("UTF-8"));
	}

	/** The object with that id (the inbox for 0). */
	private static JSONObject find(JSONArray objects, int id) throws Exception
	{
		// For id 0 only the object of type inbox matches, so other objects with id 0 are passed
		// over.
		for (int i = 0; i < objects.length(); i++)
			if (objects.getJSONObject(i).getInt("id") == id && (id != 0 || objects.getJSONObject(i).getString("type").equals("inbox")))
				return objects.getJSONObject(i);
		throw new AssertionError("no object " + id);
	}

	/** The server's inbox gains the message a push is about to announce. */
	private void addInboxItem(String title, String payload, String externalId, String type) throws Exception
	{
		JSONArray objects = objects();
		find(objects, 0).getJSONArray("response").put(new JSONObject().put("title", title).put("payload", payload)
				.put("postdate", "1797100000").put("image", "").put("externalid", externalId).put("objecttype", type));
		save(objects);
	}

	/**
	 * Opens the app from a push notification. The splash stores the push when it is created and
	 * handles it when it resumes, clearing the stored push.
	 */
	private void openPush(String channel, String key, String value)
	{
		run.launch(new Intent(Intent.ACTION_MAIN).putExtra("channel", channel).putExtra(key, value));
		// mChannel -1 means the stored push was cleared when the splash resumed.
		assertEquals(-1, new SFPushHandler(run.front).getPush().mChannel);
	}

	/** How many requests since the from'th asked for something containing what. */
	private int asked(int from, String what)
	{
		// A request is counted once even if it holds what several times.
		int n = 0;
		List<String> requests = run.server.requests;
		for (int i = from; i < requests.size(); i++)
			if (requests.get(i).contains(what))
				n++;
		return n;
	}
}
