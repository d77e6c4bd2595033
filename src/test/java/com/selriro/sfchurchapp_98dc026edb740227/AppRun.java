package com.selriro.sfchurchapp_98dc026edb740227;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import appserve.AppServe;

/**
 * The host's part of a run, as a phone gives it: AppServe on a copy of the sample content,
 * SFMainActivity launched, the main looper idled, and each activity the app starts built.
 */
public class AppRun implements TestRule
{
	/**
	 * The default path is relative, so it resolves against the working directory of the test JVM.
	 */
	public static final Path SAMPLE = Paths.get(System.getProperty("appserve.content", "stubs/appserve/content"));

	public final Path content;
	public final AppServe server;
	public Activity front;
	/**
	 * This is a stack of built screens with the front one on top. launch and follow push, and back
	 * pops.
	 */
	private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

	static
	{
		// A phone's URLConnection.getContent() gives the body as a stream whatever its type; the JVM's would decode images with AWT.
		try
		{
			// A JVM accepts this factory only once. A later AppRun gets an Error, which is ignored
			// because the first handler stays in place.
			java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler()
			{
				public Object getContent(java.net.URLConnection c) throws IOException { return c.getInputStream(); }
			});
		}
		catch (Error alreadySet)
		{
		}
	}

	public AppRun() throws Exception
	{
		// Each run edits its own temporary copy, so edit() never changes SAMPLE or another test's
		// content.
		content = Files.createTempDirectory("appserve");
		try (Stream<Path> files = Files.walk(SAMPLE))
		{
			for (Path from : (Iterable<Path>) files::iterator)
			{
				Path to = content.resolve(SAMPLE.relativize(from).toString());
				// Files.walk visits a directory before its contents, so the folder exists before
				// its files are copied in.
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = AppServe.start(content);
		// A phone starts a new process for each run; the sandbox keeps static fields between tests.
		Field app = SFSharedUIMethods.class.getDeclaredField("mApplication");
		app.setAccessible(true);
		app.set(null, SFApplication.getInstance());
		// FileProvider keeps the files folder of the run it first served.
		Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((java.util.Map<?, ?>) paths.get(null)).clear();
	}

	public void stop()
	{
		// A phone's process ends with its run: a sync left running would write into the next test's app.
		syncEnded();
		// The server stops only after the sync has ended, so a sync that is still running keeps
		// its server.
		server.stop();
	}

	/** A run for a test class's @Rule field: made with the test, stopped when the test has ended. */
	public static AppRun forEachTest()
	{
		try
		{
			return new AppRun();
		}
		catch (Exception e)
		{
			// The checked exception is wrapped so this can initialise a @Rule field.
			throw new AssertionError(e);
		}
	}

	public Statement apply(Statement test, Description description)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				try
				{
					test.evaluate();
				}
				finally
				{
					// The run stops whether the test passes or throws.
					stop();
				}
			}
		};
	}

	/** Launches the app from its icon, or from a notification with the given intent. */
	public Activity launch(Intent intent)
	{
		screens.push(Robolectric.buildActivity(SFMainActivity.class, intent).setup());
		front = screens.peek().get();
		return front;
	}

	/** Idles the main looper until the condition holds (or a minute passes). */
	public boolean idleUntil(BooleanSupplier condition)
	{
		// The deadline is wall-clock time. The 20 ms sleep lets background threads progress
		// between idles. A timeout or an interrupt returns false and leaves the failure to the
		// caller.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/** Launches the app from its icon and follows it to its first section. */
	public <T extends Activity> T start()
	{
		launch(new Intent(Intent.ACTION_MAIN));
		return follow();
	}

	/** Starts the app and opens the section with that label from its menu. */
	public <T extends Activity> T startAndOpen(String label)
	{
		start();
		return open(label);
	}

	/** Idles until the sync in progress has ended. */
	public boolean syncEnded()
	{
		return idleUntil(() -> !SFApplication.getInstance().isSyncing);
	}

	/** The next intent the app started, once it has started one. */
	public Intent started()
	{
		Intent[] next = new Intent[1];
		// Each call takes the intent off the queue, so the one seen is kept in next[0].
		if (!idleUntil(() -> (next[0] = shadowOf(SFApplication.getInstance()).getNextStartedActivity()) != null))
			throw new AssertionError("no activity was started; in front: " + front.getClass().getSimpleName());
		return next[0];
	}

	/** Waits for the app to start an activity, builds it as the phone would, and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T follow()
	{
		Intent next = started();
		try
		{
			// Only explicit intents can be followed, because getComponent must name the class.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screens.push(Robolectric.buildActivity(cls, next).setup());
			front = screens.peek().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return (T) front;
	}

	/** The front screen has closed (it finished, or back was pressed): destroys it and resumes the one below. */
	public Activity back()
	{
		// At least two screens must be stacked. The one below is paused and resumed so that its
		// onResume runs again.
		screens.pop().pause().stop().destroy();
		front = screens.peek().pause().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		return front;
	}

	/** The user leaves the front screen for another app and comes back to it. */
	public void leaveAndReturn()
	{
		screens.peek().pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The labels of the front screen's menu. */
	public List<String> menuLabels()
	{
		ListView nav = (ListView) front.findViewById(R.id.mainNavListView);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < nav.getCount(); i++)
			labels.add(text(nav.getAdapter().getView(i, null, nav), R.id.mainMenuItem));
		return labels;
	}

	/** Taps the menu entry with that label on the front screen. */
	public void tapMenu(String label)
	{
		ListView nav = (ListView) front.findViewById(R.id.mainNavListView);
		// With duplicate labels the first entry is tapped.
		int i = menuLabels().indexOf(label);
		if (i < 0)
			throw new AssertionError("no menu entry " + label);
		nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, 0);
	}

	/** Taps the menu entry with that label and returns the screen it opens. */
	public <T extends Activity> T open(String label)
	{
		tapMenu(label);
		return follow();
	}

	/**
	 * Presses the front screen's refresh arrows for holdMs. The arrows' listener times the hold
	 * with System.currentTimeMillis, so a hold takes that long for real.
	 */
	public void pressRefresh(long holdMs) throws InterruptedException
	{
		View arrows = front.findViewById(R.id.refreshArrows);
		long down = SystemClock.uptimeMillis();
		arrows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The real sleep advances System.currentTimeMillis for the listener. idleFor moves the
		// looper clock too, with 100 ms spare. For example, holdMs 6000 gives a full refresh.
		Thread.sleep(holdMs);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 100));
		arrows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** A fling across the view from x, to the right (dx > 0) or to the left, then 300 ms for what it moves. */
	public static void swipe(View view, float x, float dx)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		// Three events 10 ms apart give a fast fling for the detector.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Replaces text in this run's copy of objects.json (before the app asks for it). */
	public void edit(String from, String to) throws IOException
	{
		Path objects = content.resolve("objects.json");
		String json = Files.readString(objects);
		// Text that is not found fails the test instead of silently editing nothing. Every
		// occurrence is replaced.
		if (!json.contains(from))
			throw new AssertionError(from);
		Files.writeString(objects, json.replace(from, to));
	}

	/** The phone has this media (a URL, or a path as the app passes it), prepared at once. */
	public static void media(String path, int durationMs)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** The cell at that position of a list or grid, once laid out. */
	public View cell(AdapterView<?> grid, int position)
	{
		// getChildAt counts from the first laid-out child, so this matches the adapter position
		// only while the list is scrolled to its top.
		if (!idleUntil(() -> grid.getChildCount() > position))
			throw new AssertionError("no cell " + position);
		return grid.getChildAt(position);
	}

	/** The HTML the web view shows, once it has loaded some. */
	public String page(WebView web)
	{
		if (!idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null))
			throw new AssertionError("no page loaded");
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Whether the image view with that id in the cell shows a loaded bitmap. */
	public static boolean imageShown(View cell, int id)
	{
		ImageView image = (ImageView) cell.findViewById(id);
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	/** The text of the text view with that id on the front screen. */
	public String text(int id)
	{
		return text(front.getWindow().getDecorView(), id);
	}

	/** The text of the text view with that id in the parent. */
	public static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts of the front screen's visible text views. */
	public List<String> texts()
	{
		List<String> out = new ArrayList<String>();
		collect(front.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out)
	{
		// isShown checks every ancestor, so a hidden subtree is skipped entirely.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
