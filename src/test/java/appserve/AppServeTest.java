package appserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plain JUnit, outside Robolectric: every hash AppServe serves equals the hash the app builds from
 * the prebaked data it stores (queries as in SFAppData, SFPostModel, SFSermonSeriesModel), and only
 * a changed object's hash changes.
 */
public class AppServeTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final String HOST = "https://appserve.example";

	@Test
	public void servedHashesAreTheAppsOwnAndFollowChanges() throws Exception {
		Path dir = tmp.getRoot().toPath();
		Path sample = Paths.get("stubs/appserve/content");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, dir.resolve(sample.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		AppServe server = AppServe.start(dir);
		try {
			Map<String, String> before = hashes();
			Connection db = open(get(HOST + "/userfiles/YOUR/_APP_ID/data/com.example.churchapp.prebaked.sqlite"));
			for (Map.Entry<String, String> e : before.entrySet()) {
				String type = e.getKey().split("/")[0];
				int id = Integer.parseInt(e.getKey().split("/")[1]);
				if (!type.equals("inbox")) assertEquals(e.getKey(), Content.md5(appString(db, type, id)), e.getValue());
			}

			Path objects = dir.resolve("objects.json");
			Files.writeString(objects, Files.readString(objects).replace("\"title\": \"Volunteer+Sunday\"", "\"title\": \"Volunteer+Sunday+Moved\""));
			Map<String, String> after = hashes();
			assertNotEquals(before.remove("post/2002"), after.remove("post/2002"));
			assertEquals(before, after);
		} finally {
			server.stop();
		}
	}

	/** The string the app hashes for an object, read from its stored rows. */
	@SuppressWarnings("unchecked")
	private String appString(Connection db, String type, int id) throws Exception {
		Map<String, Object> o = ((List<Map<String, Object>>) Json.parse(new String(get(HOST + "/api/appserve?action=getObjectGroup&oid=["
				+ (type.equals("theme") ? "\"theme\"" : type.equals("sections") ? "\"sections\"" : id) + "]")))).get(0);
		String ext = "(SELECT id FROM ondevice_sections WHERE external_id = ?)";
		String row = "(SELECT section_content_id FROM section_content_meta WHERE meta_key = 'externalid' AND meta_value = ? ORDER BY rowid DESC LIMIT 1)";
		StringBuilder b = new StringBuilder();
		switch (type) {
			case "theme":
				return q(db, "SELECT lookup_value FROM config_lookup WHERE lookup_key = 'navcolor'").get(0)[0].trim();
			case "sections":
				for (String[] r : q(db, "SELECT position_index || display_label || layout || parent_id || external_id || sf_tag || titles_enabled"
						+ " || COALESCE((SELECT meta_value FROM ondevice_section_meta WHERE meta_key = 'thumbnailorigin' AND ondevice_section_data_id = s.id), '')"
						+ " FROM ondevice_sections s ORDER BY position_index")) b.append(r[0]);
				return b.toString();
			case "post": case "playlist": {
				String[] keys = type.equals("post") ? new String[] { "content", "postdate", "thumbnailorigin", "includedIn" }
						: new String[] { "preacher", "thumbnailorigin", "includedIn" };
				b.append(q(db, "SELECT content FROM section_content WHERE id = " + row, String.valueOf(id)).get(0)[0]);
				for (String k : keys) b.append(meta(db, row, String.valueOf(id), k, k.equals("content")));
				return b.toString();
			}
			case "sermon":
				b.append(q(db, "SELECT content FROM section_content WHERE id = " + row, String.valueOf(id)).get(0)[0].trim());
				for (String k : new String[] { "description", "sermondate", "seriestitle", "preacher", "audiourl", "notesurl", "videourl", "isdownloadable" })
					b.append(meta(db, row, String.valueOf(id), k, true));
				return b.toString();
			case "connect": case "location": case "stream": {
				String section = Content.str(o.get(type.equals("connect") ? "primaryId" : "includedIn"));
				String content = "(SELECT id FROM section_content WHERE ondevice_section_id = " + ext + ")";
				String[] keys = type.equals("connect") ? new String[] { "email", "phone", "facebook", "twitter", "content" }
						: type.equals("location") ? new String[] { "address", "city", "state", "zip" } : new String[] { "streamid", "includedIn", "type", "content", "url" };
				for (String k : keys) b.append(meta(db, content, section, k, false));
				return b + (type.equals("stream") ? "" : section);
			}
			case "donate": case "link": {
				String section = Content.str(o.get("primaryId"));
				return q(db, "SELECT content FROM section_content WHERE ondevice_section_id = " + ext, section).get(0)[0] + section;
			}
			case "bible":
				for (String[] r : q(db, "SELECT abbreviation FROM bible_versions ORDER BY abbreviation")) b.append(r[0]).append(Content.str(o.get("primaryId")));
				return b.toString();
			case "calendar": {
				String content = "(SELECT section_content_id FROM section_content_meta WHERE meta_key = 'includedin' AND meta_value = ?)";
				String in = Content.str(o.get("includedIn"));
				return meta(db, content, in, "calendarid", true) + meta(db, content, in, "includedin", true) + meta(db, content, in, "content", true);
			}
			default:
				throw new AssertionError(type);
		}
	}

	private static String meta(Connection db, String contentId, String arg, String key, boolean trim) throws Exception {
		List<String[]> r = q(db, "SELECT meta_value FROM section_content_meta WHERE meta_key = ? AND section_content_id = " + contentId, key, arg);
		return r.isEmpty() ? "null" : trim ? r.get(0)[0].trim() : r.get(0)[0];
	}

	private static Map<String, String> hashes() throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String[] r : q(open(get(new String(get(HOST + "/api/appserve?action=getHashes&i=YOUR_APP_ID")).trim())), "SELECT objectType, syncObjectId, v2HashValue FROM SyncObjects"))
			m.put(r[0] + "/" + r[1], r[2]);
		return m;
	}

	private static List<String[]> q(Connection db, String sql, String... args) throws Exception {
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					String[] row = new String[r.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) row[i] = r.getString(i + 1);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static Connection open(byte[] sqlite) throws Exception {
		Path f = Files.createTempFile("appserve-test", ".sqlite");
		f.toFile().deleteOnExit();
		Files.write(f, sqlite);
		return DriverManager.getConnection("jdbc:sqlite:" + f);
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
