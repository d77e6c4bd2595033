package com.selriro.sfchurchapp_98dc026edb740227;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user would: AppServe serves its content, SFMainActivity is launched, the
 * first sync is followed to the first section, and the screen in front is printed and saved as
 * target/startapp.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppRun run = new AppRun();
		try
		{
			run.launch(new Intent(Intent.ACTION_MAIN));
			try
			{
				// follow() can fail with an AssertionError; it is caught and printed so the screen
				// in front is still reported and saved.
				run.follow();
			}
			catch (AssertionError e)
			{
				System.out.println(e.getMessage());
			}
			Activity front = run.front;
			System.out.println("In front: " + front.getClass().getSimpleName() + " (" + SFApplication.getInstance().currentViewTag + ")");
			System.out.println("Texts: " + run.texts());
			View decor = front.getWindow().getDecorView();
			// A decor view that was never laid out measures 0 by 0, and createBitmap refuses a
			// zero width or height, so each side is at least 1.
			Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			try (OutputStream out = new FileOutputStream(System.getProperty("build.dir", "target") + "/startapp.png"))
			{
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		finally
		{
			// Stops the run even when a step above throws.
			run.stop();
		}
	}
}
