package com.selriro.sfchurchapp_98dc026edb740227.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreza.base.AiDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A fresh install opens its database from the bundled asset: the upgrade and the V2 check run
 * and the seeded settings survive them.
 */
@RunWith(RobolectricTestRunner.class)
public class SFApplicationTest {

    @Test
    public void databaseOpensFromAssetWithItsSeeds() {
        SFApplication app = SFApplication.getInstance();
        AiDb db = app.getDb();

        // The database is copied out of the asset into the files directory under databases/.
        assertTrue(new File(app.getFilesDir(), "databases/" + AiDb.DB_NAME).exists());
        // doUpgrade returned normally
        assertFalse(app.isUpdatingDB);
        // CheckDatabaseForV2 kept the seeded config_lookup rows
        HashMap<String, String> seeds = new HashMap<String, String>();
        for (String[] row : db.query("SELECT lookup_key, lookup_value FROM config_lookup")) {
            seeds.put(row[0], row[1]);
        }
        // Exactly seven seeded rows: an upgrade or V2 check that drops or adds a config_lookup row
        // fails here.
        assertEquals(7, seeds.size());
        assertEquals("0", seeds.get("last_sync"));
        assertEquals("inspire", seeds.get("theme"));
        assertEquals("336699", seeds.get("navcolor"));
        assertEquals("", new SFAppData().getBiblePosition());
        assertEquals(0, new SFAppData().getBibleFont());
        assertTrue(new File(app.getFilesDir(), "appfiles/bibles").isDirectory());
    }

    /** Query results keep fractions and numbers beyond the int range. */
    @Test
    public void queryReturnsNumbersWhole() {
        // 4102444800 is above the int maximum of 2147483647, so a value read as an int would not
        // come back as this string; 2.75 shows that the fraction is kept too.
        String[] row = SFApplication.getInstance().getDb().query("SELECT 2.75, 4102444800")[0];
        assertEquals("2.75", row[0]);
        assertEquals("4102444800", row[1]);
    }

    /** hashOfBase stores the contact, location and donate hashes. */
    @Test
    public void hashOfBaseStoresItsThreeHashes() {
        new SFUtil().hashOfBase();
        String[][] rows = SFApplication.getInstance().getDb().query("SELECT object_type, length(hash_value) FROM sync_objects ORDER BY object_type");
        // Ordered by object_type, so the rows come out connect, donate, location, each with a
        // 32-character hash.
        assertEquals("[[connect, 32], [donate, 32], [location, 32]]", Arrays.deepToString(rows));
    }
}
