/*
 * Checks that a new SFConfig picks up the settings stored in config_lookup: a fresh database gives
 * the seeded defaults, and values written through SFAppData show up in the next SFConfig. The
 * folder paths are checked against the app's files directory.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * SFConfig reads its settings from config_lookup, as SFAppData stores them, and places its
 * folders under the files directory.
 */
@RunWith(RobolectricTestRunner.class)
public class SFConfigTest {

    @Test
    public void readsSettingsAndPaths() {
        SFApplication app = SFApplication.getInstance();
        SFConfig config = new SFConfig();
        assertEquals(0, config.mLastSync);
        assertEquals("Church", config.mAppTitle);
        assertEquals("inspire", config.mTheme);
        // The dark seeded nav colour 336699 gives white text here; after it is set to the light
        // f0f0f0, the text colour is 333333.
        assertEquals("ffffff", config.customFontColorForNavColor());

        SFAppData.saveSyncTime(1700000000);
        HashMap<String, String> theme = new HashMap<String, String>();
        theme.put("navcolor", "f0f0f0");
        new SFAppData().saveThemeFromHashMap(theme);

        // A new SFConfig is built so the checks below see the values saved above.
        config = new SFConfig();
        assertEquals(1700000000, config.mLastSync);
        assertEquals("f0f0f0", config.mNavColor);
        assertEquals("333333", config.customFontColorForNavColor());
        assertEquals(app.getFilesDir() + "/appfiles/custom/", config.mCustomAssetPath);
        assertEquals(app.getFilesDir() + "/appfiles/media/", config.mMediaAssetPath);
        // Unlike the other two paths, mDbUpdatesPath is relative and needs the files directory put
        // in front of it.
        assertEquals(app.getFilesDir() + "/appfiles/dbupdates/", app.getFilesDir() + config.mDbUpdatesPath);
    }
}
