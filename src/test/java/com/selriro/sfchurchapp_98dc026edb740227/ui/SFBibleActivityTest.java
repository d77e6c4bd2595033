package com.selriro.sfchurchapp_98dc026edb740227.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.SFMainActivity;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFNavMenuModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Paths;

import appserve.AppServe;

/**
 * Job 11: the Bible section, picked from the menu, shows the first chapter fetched from the
 * server, and a swipe to the left reads the next chapter, which is saved as the position.
 */
@RunWith(RobolectricTestRunner.class)
public class SFBibleActivityTest {

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private static String shownText(WebView webView) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++) {
            idle();
        }
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void readsAChapterAndSwipesToTheNext() throws Exception {
        AppServe server = AppServe.start(Paths.get("stubs/appserve/content"));
        try {
            SFApplication app = SFApplication.getInstance();
            Robolectric.buildActivity(SFMainActivity.class).setup();
            for (int i = 0; i < 600 && (app.isSyncing || i < 20); i++) {
                idle();
            }
            Intent first = shadowOf(app).getNextStartedActivity();
            Activity section = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();

            // tap "Bible" in the menu
            SFNavMenuModel[] sections = app.getAppSections(false);
            int bible = 0;
            while (!sections[bible].mSfTag.equals("bible")) {
                bible++;
            }
            ListView nav = (ListView) section.findViewById(R.id.mainNavListView);
            nav.performItemClick(null, bible, 0);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(SFBibleActivity.class.getName(), intent.getComponent().getClassName());
            SFBibleActivity activity = Robolectric.buildActivity(SFBibleActivity.class, intent).setup().get();

            WebView webView = (WebView) activity.findViewById(R.id.bible_webView);
            assertTrue(shownText(webView).contains("In the beginning God created"));
            assertEquals("KJV", ((TextView) activity.findViewById(R.id.bible_version_textView)).getText().toString());
            assertEquals("Genesis 1", ((TextView) activity.findViewById(R.id.bible_book_textView)).getText().toString());

            // swipe left on the text
            long t = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 300, 0));
            for (int i = 0; i < 200 && !shownText(webView).contains("Genesis 2"); i++) {
                idle();
            }
            assertTrue(shownText(webView).contains("the heavens and the earth were finished"));
            assertEquals("Genesis 2", ((TextView) activity.findViewById(R.id.bible_book_textView)).getText().toString());
            assertEquals("kjv/Gen/2.html", new SFAppData().getBiblePosition());
            assertTrue(new File(app.getFilesDir(), "appfiles/bibles/kjv/Gen/2.html").exists());
            assertEquals(1, app.getDb().query("SELECT id FROM bible_access_history WHERE path = 'kjv/Gen/2.html'").length);
        } finally {
            server.stop();
        }
    }
}
