package com.selriro.sfchurchapp_98dc026edb740227;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFSharedUIMethods;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
public class AppRun
{
	public static final Path SAMPLE = Paths.get(System.getProperty("appserve.content", "stubs/appserve/content"));

	public final Path content;
	public final AppServe server;
	public Activity front;
	private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

	static
	{
		// A phone's URLConnection.getContent() gives the body as a stream whatever its type; the JVM's would decode images with AWT.
		try
		{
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
		content = Files.createTempDirectory("appserve");
		try (Stream<Path> files = Files.walk(SAMPLE))
		{
			for (Path from : (Iterable<Path>) files::iterator)
			{
				Path to = content.resolve(SAMPLE.relativize(from).toString());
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
		server.stop();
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

	/** Waits for the app to start an activity, builds it as the phone would, and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T follow()
	{
		Intent[] next = new Intent[1];
		if (!idleUntil(() -> (next[0] = shadowOf(SFApplication.getInstance()).getNextStartedActivity()) != null))
			throw new AssertionError("no activity was started; in front: " + front.getClass().getSimpleName());
		try
		{
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
			screens.push(Robolectric.buildActivity(cls, next[0]).setup());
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
		screens.pop().pause().stop().destroy();
		front = screens.peek().pause().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		return front;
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
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
