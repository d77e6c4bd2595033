package com.selriro.sfchurchapp_98dc026edb740227.models;

import static org.junit.Assert.assertEquals;

import com.cyreza.base.AiDb;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * A sermon from a sync object lands in the DB linked to its series with the server's hash, and
 * once downloaded it is listed on the downloads screen, the one last played first.
 */
@RunWith(RobolectricTestRunner.class)
public class SFSermonModelTest {

    private static HashMap<String, String> wire(String id, String title, String date) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("type", "sermon");
        row.put("id", id);
        row.put("active", "1");
        row.put("title", title);
        row.put("description", "%3Cp%3EHope%3C%2Fp%3E");
        row.put("sermondate", date);
        row.put("seriestitle", "Romans");
        row.put("preacher", "Pastor+Bob");
        row.put("audiourl", "https%3A%2F%2Fappserve.example%2Fa.mp3");
        row.put("notesurl", "");
        row.put("videourl", "");
        row.put("isdownloadable", "1");
        return row;
    }

    @Test
    public void syncedSermonIsLinkedHashedAndListedWhenDownloaded() {
        AiDb db = SFApplication.getInstance().getDb();
        db.noReturnQuery("INSERT INTO ondevice_sections (sf_tag, display_label, ui_location, position_index, external_id, parent_id) "
                + "VALUES ('sermons', 'Sermons', 1, 0, 102, 0)");
        SFSermonSeriesModel series = new SFSermonSeriesModel(0);
        series.mTitle = "Romans";
        series.mPreacher = "Pastor Bob";
        series.saveMembers(false);

        assertEquals(1, SFSermonModel.saveSermonFromSyncObject(wire("501", "Grace+%26+Peace", "1700000000")));
        assertEquals(0, SFSermonModel.saveSermonFromSyncObject(wire("501", "Grace+%26+Peace", "1700000000")));
        assertEquals(1, SFSermonModel.saveSermonFromSyncObject(wire("502", "Faith", "1700100000")));

        String[][] link = db.query("SELECT sermon_section_content_id FROM sermon_to_playlist WHERE playlist_section_content_id = " + series.mId
                + " ORDER BY sermon_section_content_id");
        assertEquals(2, link.length);
        SFSermonModel grace = new SFSermonModel(Integer.valueOf(link[0][0]));
        assertEquals("Grace & Peace", grace.mTitle);
        assertEquals("<p>Hope</p>", grace.mDescription);
        assertEquals("https://appserve.example/a.mp3", grace.mAudioUrl);
        assertEquals(series.mId, grace.mSeries.mId);
        String hash = db.query("SELECT hash_value FROM sync_objects WHERE sync_object_id = 501 AND object_type = 'sermon'")[0][0];
        assertEquals(SFUtil.md5("Grace & Peace<p>Hope</p>1700000000RomansPastor Bobhttps://appserve.example/a.mp31"), hash);

        // Downloaded: grace first, then faith; then grace is played, faith listed first after it.
        SFSermonModel faith = new SFSermonModel(Integer.valueOf(link[1][0]));
        grace.mAudioLocation = "g.mp3";
        grace.mAudioDownloadProgress = 100;
        grace.mAudioDownloadDate = 1700000100;
        grace.saveMembers();
        faith.mAudioLocation = "f.mp3";
        faith.mAudioDownloadDate = 1700000200;
        faith.saveMembers();
        SFSermonModel[] downloads = SFSermonModel.getDownloadedSermons(true);
        assertEquals(2, downloads.length);
        assertEquals("Faith", downloads[0].mTitle);
        grace.setNowPlaying();
        grace.saveAudioPlayProgress(42);
        downloads = SFSermonModel.getDownloadedSermons(true);
        assertEquals("Grace & Peace", downloads[0].mTitle);
        assertEquals(42, downloads[0].mCurrentAudioProgress);
        assertEquals("Faith", downloads[1].mTitle);

        SFSermonModel.removeSermonFromExternalID(502);
        assertEquals(1, SFSermonModel.getDownloadedSermons(true).length);
    }
}
