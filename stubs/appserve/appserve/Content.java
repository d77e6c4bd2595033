// Stand-in: part of AppServe, which replaces the church's content server (see AppServe.java); it builds every reply from the content folder.
package appserve;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One reading of a content folder. It replays what the app does with each object it syncs
 * (SFBackgroundSync.processObjects, SFAppData, the models' saveMembers) on an in-memory copy of the
 * app's tables, and derives every reply from that: the prebaked database, the thumbnails of
 * inapp.zip and the SyncObjects hashes, which are computed from the stored values the way the app
 * hashes them.
 */
final class Content {

	static final String BASE = "https://appserve.example";

	final Path dir;
	final List<Map<String, Object>> objects = new ArrayList<>();
	final long now = System.currentTimeMillis() / 1000;

	// the app's tables, filled by build()
	final Map<String, String> config = new LinkedHashMap<>();
	final List<Section> sections = new ArrayList<>();
	final List<Object[]> sectionMeta = new ArrayList<>();   // ondevice_section_data_id, meta_key, meta_value
	final List<Object[]> content = new ArrayList<>();       // id, ondevice_section_id, parent_id, position_index, content, last_update
	final List<Object[]> meta = new ArrayList<>();          // section_content_id, meta_key, meta_value
	final List<Object[]> postLinks = new ArrayList<>();
	final List<Object[]> playlistLinks = new ArrayList<>();
	final List<Object[]> sermonLinks = new ArrayList<>();
	final List<Object[]> versions = new ArrayList<>();
	final List<Object[]> books = new ArrayList<>();
	final List<Object[]> versionBooks = new ArrayList<>();
	final List<Object[]> hashes = new ArrayList<>();        // syncObjectId, isActive, v2HashValue, objectType
	final Map<String, String> thumbnails = new TreeMap<>(); // local name -> origin URL
	private final List<Object[]> playlists = new ArrayList<>(); // content id, title, preacher

	static final class Section {
		int id, position, ext, titles, layout, parent, lastUpdate;
		String tag, label, origin;
	}

	@SuppressWarnings("unchecked")
	Content(Path dir) throws Exception {
		this.dir = dir;
		for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("objects.json"))))
			objects.add(wire((Map<String, Object>) o));
		build();
	}

	// ---------------------------------------------------------------- wire form

	/** The object as the server sends it: a calendar's "events" become parsedcontent and content. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> wire(Map<String, Object> o) {
		if (!o.containsKey("events")) return o;
		Map<String, Object> w = new LinkedHashMap<>(o);
		Map<String, Object> days = new TreeMap<>();
		StringBuilder ical = new StringBuilder("BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:appserve\n");
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		for (Object e : (List<Object>) w.remove("events")) {
			Map<String, Object> ev = (Map<String, Object>) e;
			String date = first.plusMonths(((Number) ev.get("month")).longValue())
					.withDayOfMonth(((Number) ev.get("day")).intValue()).toString();
			Map<String, Object> item = new LinkedHashMap<>();
			for (String k : new String[] { "title", "description", "location" }) item.put(k, ev.get(k));
			item.put("start", date);
			item.put("end", date);
			item.put("startTime", ev.get("startTime"));
			item.put("endTime", ev.get("endTime"));
			((List<Object>) days.computeIfAbsent(date, k -> new ArrayList<>())).add(item);
			ical.append("BEGIN:VEVENT\nDTSTART:").append(date.replace("-", "")).append('T')
					.append(String.format("%04d", ((Number) ev.get("startTime")).intValue())).append("00\nSUMMARY:")
					.append(dec(str(ev.get("title")))).append("\nEND:VEVENT\n");
		}
		w.put("parsedcontent", Json.write(Map.of("ordereditems", days)));
		w.put("content", ical.append("END:VCALENDAR").toString());
		return w;
	}

	List<Map<String, Object>> objectGroup(List<Object> oids) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object oid : oids) {
			for (Map<String, Object> o : objects) {
				String type = str(o.get("type"));
				boolean named = type.equals("theme") || type.equals("section") || type.equals("inbox");
				boolean hit = oid instanceof String
						? named && (type.equals(oid) || (type.equals("section") && oid.equals("sections")))
						: !named && oid instanceof Number && num(o.get("id")) == ((Number) oid).intValue();
				if (hit && num(o.get("active")) == 1) out.add(o);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- the app's processing

	private void build() {
		config.put("last_sync", "0");
		config.put("apptitle", "");
		config.put("theme", "inspire");
		config.put("navcolor", "336699");
		config.put("bibletheme", "0");
		config.put("biblefont", "0");
		config.put("bibleposition", "");
		config.put("fontsize", "size_medium");

		List<Map<String, Object>> active = new ArrayList<>();
		for (Map<String, Object> o : objects) if (num(o.get("active")) == 1) active.add(o);

		for (Map<String, Object> o : active) if (type(o).equals("section")) addSections(o);
		for (Section s : sections) if (s.tag.equals("bible")) addContent(s.id, 0, null, null, null);
		// inbox rows first: an item naming a post or sermon shares its externalid meta, and
		// idByExternal takes the last row holding that externalid
		for (Map<String, Object> o : active) if (type(o).equals("inbox")) addInbox(o);
		for (Map<String, Object> o : active) {
			switch (type(o)) {
				case "theme": addTheme(o); break;
				case "post": case "newsletter": addPost(o); break;
				case "playlist": addPlaylist(o); break;
				case "connect": addMeta(o, new String[] { "email", "phone", "facebook", "twitter", "connectcontent" },
						new String[] { "email", "phone", "facebook", "twitter", "content" }); break;
				case "location": addMeta(o, new String[] { "address", "city", "state", "zip" },
						new String[] { "address", "city", "state", "zip", "externalid" }); break;
				case "stream": addMeta(o, new String[] { "streamid", "url", "content", "source" },
						new String[] { "streamid", "url", "content", "source", "memberid", "externalid" }); break;
				case "donate": case "link": addLink(o); break;
				case "bible": addBible(o); break;
				case "calendar": addCalendar(o); break;
				default:
			}
		}
		for (Map<String, Object> o : active) if (type(o).equals("sermon")) addSermon(o);

		for (Map<String, Object> o : objects) {
			boolean on = num(o.get("active")) == 1;
			String type = type(o);
			String hashType = type.equals("newsletter") ? "post" : type.equals("section") ? "sections" : type;
			hashes.add(new Object[] { num(o.get("id")), on ? 1 : 0, md5(on ? stringToHash(o) : ""), hashType });
		}
	}

	private void addSections(Map<String, Object> o) {
		int count = 0;
		for (String k : o.keySet()) if (k.split("_").length == 2 && k.startsWith("tag_")) count++;
		for (int n = 0; n < count; n++) {
			Section s = new Section();
			s.id = sections.size() + 1;
			s.tag = str(o.get("tag_" + n));
			s.label = dec(dec(str(o.get("title_" + n))));
			s.position = num(o.get("priority_" + n));
			s.ext = num(o.get("externalid_" + n));
			s.titles = num(o.get("titlesenabled_" + n));
			s.layout = num(o.get("layout_" + n));
			s.parent = num(o.get("parentid_" + n));
			s.origin = dec(dec(str(o.get("image_" + n))));
			s.lastUpdate = num(o.get("lastsync"));
			sections.add(s);
			sectionMeta.add(new Object[] { s.id, "thumbnail", thumbnail(s.origin) });
			sectionMeta.add(new Object[] { s.id, "thumbnailorigin", s.origin });
		}
		config.put("apptitle", html(dec(str(o.get("apptitle")))));
	}

	private void addTheme(Map<String, Object> o) {
		String theme = dec(str(o.get("theme"))).trim();
		String navColor = dec(str(o.get("navcolor"))).trim();
		if (theme.equals("inspire")) config.put("theme", theme);
		if (navColor.length() > 5) config.put("navcolor", navColor);
	}

	private void addInbox(Map<String, Object> o) {
		Section inbox = null;
		for (Section s : sections) if (s.tag.equals("inbox")) inbox = s;
		for (Map<String, Object> item : items(o)) {
			int date = num(item.get("postdate"));
			int id = addContent(inbox == null ? 0 : inbox.id, 0, date, str(item.get("title")), date);
			for (String k : new String[] { "objecttype", "payload", "image", "externalid", "postdate" })
				meta.add(new Object[] { id, k, str(item.get(k)) });
		}
	}

	private void addPost(Map<String, Object> o) {
		String origin = dec(str(o.get("thumbnail")));
		String includedIn = dec(str(o.get("includedIn")));
		int date = num(o.get("date"));
		int id = addContent(firstTag("posts"), 0, date, html(dec(str(o.get("title")))), null);
		putMeta(id, "postdate", String.valueOf(date), "content", dec(str(o.get("content"))), "thumbnail", thumbnail(origin),
				"thumbnailorigin", origin, "externalid", String.valueOf(num(o.get("id"))), "includedIn", includedIn,
				"cats", dec(str(o.get("cats"))), "wpid", String.valueOf(num(o.get("primaryId"))));
		for (int ext : includedIn(includedIn)) postLinks.add(new Object[] { id, sectionId(ext) });
	}

	private void addPlaylist(Map<String, Object> o) {
		String origin = dec(str(o.get("image")));
		String title = html(dec(str(o.get("secondaryId"))));
		String preacher = html(dec(str(o.get("primaryId"))));
		String includedIn = str(o.get("includedIn"));
		// saved one after another within the same second; now - n keeps the file's order
		int id = addContent(firstTag("sermons"), 0, (int) now - playlists.size(), title, null);
		playlists.add(new Object[] { id, title, preacher });
		putMeta(id, "preacher", preacher, "thumbnail", thumbnail(origin), "thumbnailorigin", origin,
				"externalid", String.valueOf(num(o.get("id"))), "includedIn", includedIn);
		for (int ext : includedIn(includedIn)) playlistLinks.add(new Object[] { id, sectionId(ext) });
	}

	/** SFSermonModel.saveSermonFromSyncObject */
	private void addSermon(Map<String, Object> o) {
		String preacher = html(dec(str(o.get("preacher"))));
		String seriesTitle = html(dec(str(o.get("seriestitle"))));
		// SFSermonSeriesModel.seriesIdsFromPreacherAndSeries
		List<Integer> series = new ArrayList<>();
		for (Object[] p : playlists) {
			String t = (String) p[1], pr = (String) p[2];
			boolean author = pr.equalsIgnoreCase(preacher), same = t.equalsIgnoreCase(seriesTitle);
			if ((pr.isEmpty() && t.isEmpty()) || (!pr.isEmpty() && !t.isEmpty() ? author && same : !pr.isEmpty() ? author : same))
				series.add((Integer) p[0]);
		}
		int date = num(o.get("sermondate"));
		String downloadable = str(o.get("isdownloadable"));
		int id = addContent(firstTag("sermons"), series.isEmpty() ? -1 : series.get(0), date, html(dec(str(o.get("title")))), null);
		putMeta(id, "description", dec(str(o.get("description"))), "sermondate", String.valueOf(date),
				"seriestitle", seriesTitle, "preacher", preacher, "audiourl", dec(str(o.get("audiourl"))),
				"notesurl", dec(str(o.get("notesurl"))), "videourl", dec(str(o.get("videourl"))),
				"isdownloadable", downloadable.equals("1") || downloadable.equals("true") ? "1" : "0",
				"externalid", String.valueOf(num(o.get("id"))), "audiolocation", "", "audiodownloadprogress", "0",
				"audiodownloaddate", "0", "noteslocation", "", "notesdownloaddate", "0", "audioprogress", "0");
		for (int playlist : series) sermonLinks.add(new Object[] { id, playlist });
	}

	/** SFAppData.saveMetaData: one content row in the section includedIn, its meta updated or added. */
	private void addMeta(Map<String, Object> o, String[] decoded, String[] columns) {
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 0; i < decoded.length; i++) values.put(columns[i], dec(str(o.get(decoded[i]))).trim());
		values.put("memberid", str(o.get("memberId")));
		values.put("externalid", str(o.get("id")));
		Integer section = sectionId(num(o.get("includedIn")));
		if (section == null) return;
		Integer row = contentOf(section);
		if (row == null) {
			row = addContent(section, 0, null, null, null);
			for (String c : columns) meta.add(new Object[] { row, c, values.get(c) });
		} else {
			for (String c : columns) for (Object[] m : meta) if (m[0].equals(row) && m[1].equals(c)) m[2] = values.get(c);
		}
	}

	/** SFAppData.saveLinkData: the section's content replaced by one row holding the url. */
	private void addLink(Map<String, Object> o) {
		Integer section = sectionId(num(o.get("primaryId")));
		if (section == null) return;
		content.removeIf(r -> section.equals(r[1]));
		addContent(section, 0, null, dec(str(o.get("donateurl"))).trim(), null);
	}

	@SuppressWarnings("unchecked")
	private void addBible(Map<String, Object> o) {
		for (Object v : (List<Object>) o.get("version")) {
			String abbr = (String) v;
			Map<String, Object> j = (Map<String, Object>) o.get(abbr);
			int id = versions.size() + 1;
			versions.add(new Object[] { id, abbr, dec(str(j.get("full_name"))), dec(str(j.get("copyright"))),
					str(j.get("sync_version")), str(j.get("language")), str(j.get("api_provider")), str(j.get("api_key")),
					str(j.get("path")), 0, num(j.get("access_time")) });
			boolean populated = !books.isEmpty();
			for (Map.Entry<String, Object> b : ((Map<String, Object>) j.get("book_info")).entrySet()) {
				Map<String, Object> book = (Map<String, Object>) b.getValue();
				int order = num(book.get("order"));
				versionBooks.add(new Object[] { id, order, num(book.get("last_chapter")), order });
				if (!populated) books.add(new Object[] { order, b.getKey(), dec(str(book.get("name"))) });
			}
			Integer row = contentOf(firstTag("bible"));
			if (row != null) meta.add(new Object[] { row, "version", abbr });
		}
	}

	private void addCalendar(Map<String, Object> o) {
		Integer section = sectionId(num(o.get("includedIn")));
		if (section == null) return;
		Integer row = contentOf(section);
		if (row == null) row = addContent(section, 0, null, null, null);
		for (Object[] r : content) if (r[0].equals(row)) { r[4] = str(o.get("calendarid")); r[5] = (int) now; }
		final Integer id = row;
		meta.removeIf(m -> m[0].equals(id));
		for (String k : new String[] { "calendarid", "includedIn", "parsedcontent", "content" })
			meta.add(new Object[] { row, k.toLowerCase(), str(o.get(k)).trim() });
	}

	// ---------------------------------------------------------------- the app's hash strings

	private String stringToHash(Map<String, Object> o) {
		switch (type(o)) {
			case "theme":
				return config.get("navcolor").trim();
			case "section": {
				StringBuilder b = new StringBuilder();
				sections.stream().sorted((a, c) -> a.position - c.position).forEach(s -> b.append(s.position).append(s.label)
						.append(s.layout).append(s.parent).append(s.ext).append(s.tag).append(s.titles).append(s.origin));
				return b.toString();
			}
			case "inbox": {
				StringBuilder b = new StringBuilder();
				items(o).stream().sorted((a, c) -> num(a.get("postdate")) - num(c.get("postdate"))).forEach(i -> b
						.append(str(i.get("title"))).append(str(i.get("payload"))).append(num(i.get("postdate")))
						.append(str(i.get("image"))).append(str(i.get("externalid"))));
				return b.toString();
			}
			case "post": case "newsletter": {
				Map<String, String> m = metaOf(idByExternal(o));
				return title(idByExternal(o)) + m.get("content").trim() + m.get("postdate") + m.get("thumbnailorigin") + m.get("includedIn");
			}
			case "playlist": {
				Map<String, String> m = metaOf(idByExternal(o));
				return title(idByExternal(o)) + m.get("preacher") + m.get("thumbnailorigin") + m.get("includedIn");
			}
			case "sermon": {
				// SFAppData.getStringToHash(id, "sermon"): content, then the hash fields in order, trimmed
				Map<String, String> m = metaOf(idByExternal(o));
				StringBuilder b = new StringBuilder(title(idByExternal(o)).trim());
				for (String k : new String[] { "description", "sermondate", "seriestitle", "preacher", "audiourl", "notesurl", "videourl", "isdownloadable" })
					if (m.get(k) != null) b.append(m.get(k).trim());
				return b.toString();
			}
			case "connect": {
				int primary = num(o.get("primaryId"));
				Map<String, String> m = sectionContentMeta(primary);
				return m == null ? "" : m.get("email") + m.get("phone") + m.get("facebook") + m.get("twitter") + m.get("content") + primary;
			}
			case "location": {
				int in = num(o.get("includedIn"));
				Map<String, String> m = sectionContentMeta(in);
				return m == null ? "" : m.get("address") + m.get("city") + m.get("state") + m.get("zip") + in;
			}
			case "stream": {
				Map<String, String> m = sectionContentMeta(num(o.get("includedIn")));
				return m == null ? "" : m.get("streamid") + m.get("includedIn") + m.get("type") + m.get("content") + m.get("url");
			}
			case "donate": case "link": {
				int primary = num(o.get("primaryId"));
				Integer section = sectionId(primary);
				Integer row = section == null ? null : contentOf(section);
				return row == null ? "" : title(row) + primary;
			}
			case "bible": {
				String primary = String.valueOf(num(o.get("primaryId")));
				StringBuilder b = new StringBuilder();
				versions.stream().map(v -> (String) v[1]).sorted().forEach(a -> b.append(a).append(primary));
				return b.toString();
			}
			case "calendar":
				return str(o.get("calendarid")).trim() + str(o.get("includedIn")).trim() + str(o.get("content")).trim();
			default:
				return "";
		}
	}

	// ---------------------------------------------------------------- replies

	/** The 12 tables syncInitialAppData copies, as a SQLite file. */
	byte[] prebaked() throws Exception {
		return sqlite(c -> {
			try (Statement st = c.createStatement()) {
				for (String ddl : new String[] {
						"CREATE TABLE config_lookup (lookup_key TEXT, lookup_value TEXT)",
						"CREATE TABLE ondevice_sections (id INTEGER PRIMARY KEY AUTOINCREMENT, sf_tag TEXT, display_label TEXT, ui_location INTEGER, position_index INTEGER, last_update INTEGER, external_id INTEGER, titles_enabled INTEGER, layout INTEGER, parent_id INTEGER)",
						"CREATE TABLE ondevice_section_meta (ondevice_section_data_id INTEGER, meta_key TEXT, meta_value TEXT)",
						"CREATE TABLE section_content (id INTEGER PRIMARY KEY AUTOINCREMENT, ondevice_section_id INTEGER, parent_id INTEGER DEFAULT 0, position_index INTEGER, content TEXT, last_update INTEGER)",
						"CREATE TABLE section_content_meta (section_content_id INTEGER, meta_key TEXT, meta_value TEXT)",
						"CREATE TABLE playlist_to_section (playlist_section_content_id INTEGER, ondevice_section_id INTEGER)",
						"CREATE TABLE post_to_section (post_section_content_id INTEGER, ondevice_section_id INTEGER)",
						"CREATE TABLE sermon_to_playlist (sermon_section_content_id INTEGER, playlist_section_content_id INTEGER)",
						"CREATE TABLE bible_versions (id INTEGER PRIMARY KEY AUTOINCREMENT, abbreviation TEXT, full_name TEXT, copyright TEXT, sync_version INTEGER, language TEXT, api_provider TEXT, api_key TEXT, path TEXT, is_downloaded INTEGER, access_time INTEGER)",
						"CREATE TABLE bible_books (id INTEGER PRIMARY KEY, abbreviation TEXT, full_name TEXT)",
						"CREATE TABLE bible_version_to_book (version_id INTEGER, book_id INTEGER, last_chapter INTEGER, book_order INTEGER)",
						"CREATE TABLE bible_access_history (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, access_time INTEGER)" })
					st.execute(ddl);
			}
			List<Object[]> conf = new ArrayList<>();
			config.forEach((k, v) -> conf.add(new Object[] { k, v }));
			List<Object[]> secs = new ArrayList<>();
			for (Section s : sections)
				secs.add(new Object[] { s.id, s.tag, s.label, 1, s.position, s.lastUpdate, s.ext, s.titles, s.layout, s.parent });
			insert(c, "config_lookup", conf);
			insert(c, "ondevice_sections", secs);
			insert(c, "ondevice_section_meta", sectionMeta);
			insert(c, "section_content", content);
			insert(c, "section_content_meta", meta);
			insert(c, "playlist_to_section", playlistLinks);
			insert(c, "post_to_section", postLinks);
			insert(c, "sermon_to_playlist", sermonLinks);
			insert(c, "bible_versions", versions);
			insert(c, "bible_books", books);
			insert(c, "bible_version_to_book", versionBooks);
		});
	}

	byte[] hashDb() throws Exception {
		return sqlite(c -> {
			try (Statement st = c.createStatement()) {
				st.execute("CREATE TABLE SyncObjects (syncObjectId INTEGER NOT NULL, isActive INTEGER NOT NULL, v2HashValue TEXT NOT NULL, objectType TEXT NOT NULL)");
			}
			insert(c, "SyncObjects", hashes);
		});
	}

	/** The thumbnails the prebaked data names, flat, for SFUtil.unpackZip. */
	byte[] inappZip() throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (Map.Entry<String, String> t : thumbnails.entrySet()) {
			Path f = file(t.getValue());
			if (f != null && Files.isRegularFile(f)) entries.put(t.getKey(), Files.readAllBytes(f));
		}
		return zip(entries);
	}

	/** A version's chapters: "<BOOK>/" entries first, then "<BOOK>/<n>.html". */
	byte[] bibleZip(String abbr) throws Exception {
		Path root = dir.resolve("bibles").resolve(abbr);
		if (!Files.isDirectory(root)) return null;
		Map<String, byte[]> entries = new LinkedHashMap<>();
		List<Path> chapters = new ArrayList<>();
		try (Stream<Path> books = Files.list(root)) {
			for (Path book : (Iterable<Path>) books.sorted()::iterator) {
				entries.put(book.getFileName() + "/", null);
				try (Stream<Path> files = Files.list(book)) {
					files.filter(f -> f.toString().endsWith(".html")).sorted().forEach(chapters::add);
				}
			}
		}
		for (Path f : chapters) entries.put(root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
		return zip(entries);
	}

	/** The feed file of the active stream with that source and id, or an empty array. */
	String feed(String type, String id) throws Exception {
		for (Map<String, Object> o : objects) {
			if (type(o).equals("stream") && num(o.get("active")) == 1 && dec(str(o.get("streamid"))).equals(id)
					&& dec(str(o.get("source"))).equals(type)) {
				Path f = dir.resolve("feeds").resolve(id + ".json");
				if (Files.isRegularFile(f)) return Files.readString(f);
			}
		}
		return "[]";
	}

	/** A file under the folder's userfiles/ for an AppServe URL, else null. */
	Path file(String url) {
		if (!url.startsWith(BASE + "/userfiles/")) return null;
		Path root = dir.resolve("userfiles").normalize();
		Path f = root.resolve(URI.create(url).getPath().substring("/userfiles/".length())).normalize();
		return f.startsWith(root) ? f : null;
	}

	// ---------------------------------------------------------------- helpers

	private int addContent(Integer section, Integer parent, Integer position, String text, Integer lastUpdate) {
		int id = content.isEmpty() ? 1 : (Integer) content.get(content.size() - 1)[0] + 1;
		content.add(new Object[] { id, section, parent, position, text, lastUpdate });
		return id;
	}

	private void putMeta(int id, String... kv) {
		for (int i = 0; i < kv.length; i += 2) meta.add(new Object[] { id, kv[i], kv[i + 1] });
	}

	private Integer firstTag(String tag) {
		for (Section s : sections) if (s.tag.equals(tag)) return s.id;
		return null;
	}

	private Integer sectionId(int ext) {
		for (Section s : sections) if (s.ext == ext) return s.id;
		return null;
	}

	private Integer contentOf(Integer section) {
		for (Object[] r : content) if (r[1] != null && r[1].equals(section)) return (Integer) r[0];
		return null;
	}

	private Map<String, String> metaOf(Integer id) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Object[] r : meta) if (r[0].equals(id)) m.put((String) r[1], (String) r[2]);
		return m;
	}

	private Map<String, String> sectionContentMeta(int ext) {
		Integer section = sectionId(ext);
		Integer row = section == null ? null : contentOf(section);
		return row == null ? null : metaOf(row);
	}

	private String title(Integer id) {
		for (Object[] r : content) if (r[0].equals(id)) return r[4] == null ? "" : (String) r[4];
		return "";
	}

	/** The content row of a post, playlist or sermon: the last one whose externalid meta is the object's id. */
	private Integer idByExternal(Map<String, Object> o) {
		Integer id = 0;
		String ext = String.valueOf(num(o.get("id")));
		for (Object[] r : meta) if (r[1].equals("externalid") && r[2].equals(ext)) id = (Integer) r[0];
		return id;
	}

	private String thumbnail(String origin) {
		if (origin.isEmpty()) return "";
		String name = origin.substring(origin.lastIndexOf('/') + 1);
		thumbnails.put(name, origin);
		return name;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> items(Map<String, Object> inbox) {
		Object r = inbox.get("response");
		return (List<Map<String, Object>>) (r instanceof String ? Json.parse((String) r) : r);
	}

	/** SFApplication.parseIncludedIn: comma-separated section ids. */
	private static int[] includedIn(String s) {
		return Arrays.stream(s.split(",")).map(String::trim).filter(x -> x.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
	}

	/** Html.fromHtml(..).toString() leaves text without markup, entities or runs of blanks as it is. */
	private static String html(String s) {
		// Returns the text unchanged in this stub, unlike Android's Html.fromHtml(..).toString(),
		// which drops tags and turns entities such as &amp; into their characters, so titles,
		// preachers and series names that hold markup or entities are stored and hashed here as
		// they arrive.
		return s;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String str(Object o) {
		return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
	}

	static int num(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : o == null || str(o).isEmpty() ? 0 : Integer.parseInt(str(o).trim());
	}

	private static String type(Map<String, Object> o) {
		return str(o.get("type"));
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	interface Fill {
		void into(Connection c) throws Exception;
	}

	private static byte[] sqlite(Fill fill) throws Exception {
		Path f = Files.createTempFile("appserve", ".sqlite");
		try {
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f, new Properties())) {
				c.setAutoCommit(false);
				fill.into(c);
				c.commit();
			}
			return Files.readAllBytes(f);
		} finally {
			Files.deleteIfExists(f);
		}
	}

	private static void insert(Connection c, String table, List<Object[]> rows) throws Exception {
		if (rows.isEmpty()) return;
		String marks = String.join(", ", java.util.Collections.nCopies(rows.get(0).length, "?"));
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (Object[] r : rows) {
				for (int i = 0; i < r.length; i++) ps.setObject(i + 1, r[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	private static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				if (e.getValue() != null) z.write(e.getValue());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}
}
