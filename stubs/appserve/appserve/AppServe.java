// Stand-in: AppServe, which replaces the church's content server for StartApp and the tests (described below).
package appserve;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * AppServe: the stand-in for the church's content server (https://appserve.example), which the
 * app syncs everything from. It is not part of the app; StartApp and the tests start it in-process.
 *
 * It serves one content folder and computes every reply from it on each request, with no canned
 * answers, so a test may edit a copy of the folder while the app runs:
 *   objects.json   JSON array of the server's objects in the form the app's parsers read (theme,
 *                  section, inbox, post, newsletter, playlist, sermon, connect, location, donate,
 *                  link, stream, bible, calendar). A calendar may give "events" (month offset from
 *                  the current month, day of month, ...) instead of parsedcontent/content; they are
 *                  turned into dates when served.
 *   userfiles/     files served under https://appserve.example/userfiles/ (images, audio, notes, video)
 *   bibles/<abbr>/<BOOK>/<n>.html (and .mp3)   bible chapters and chapter audio
 *   feeds/<streamid>.json                      live feed items of a stream
 *
 * Requests (GET; anything else is 404):
 *   /userfiles/{YOUR|98dc}/{_APP_ID|026edb740227}/images/inapp.zip    zip of the thumbnails the prebaked data names
 *   /userfiles/{YOUR|98dc}/{_APP_ID|026edb740227}/data/com.example.churchapp.prebaked.sqlite
 *                                      the 12 tables the first sync copies, holding every active object as the app stores it
 *   /api/appserve?action=getHashes     the URL of /hashes/external_db.sqlite (SyncObjects, the app's own hash of each object)
 *   /api/appserve?action=getObjectGroup&oid=[ids,"theme","sections","inbox"]   those active objects
 *   /api/appserve?action=getLiveFeedItems&type=..&id=..                        that stream's feed items
 *   /appbible/APP_ID_PLACEHOLDER/download/<abbr>                 zip of a version's chapters
 *   /appbible/APP_ID_PLACEHOLDER/{chapter|audio}/<abbr>/<BOOK>/<n>.{html|mp3}   one chapter or its audio
 *   /userfiles/<path>                  the file userfiles/<path>
 *
 * API:
 *   AppServe server = AppServe.start(Path contentDir);   // e.g. Paths.get("stubs/appserve/content")
 *   ...
 *   server.requests   // the target of each request received, in order
 *   server.stop();
 * It listens with HTTPS on port 443 of the address "appserve.example" resolves to (the test JVM's
 * -Djdk.net.hosts.file points it at loopback), using the PKCS12 key store named by the system property
 * appserve.keystore (password "appserve"; the build makes it with keytool). The JDK's HttpServer
 * rejects the unencoded quotes and brackets the app puts in its oid queries, so requests are read off
 * the TLS socket here. The folder is read, never written.
 */
public final class AppServe {

	private static final Pattern APP = Pattern.compile("/userfiles/(YOUR|98dc)/(_APP_ID|026edb740227)/(images/inapp\\.zip|data/com\\.example\\.churchapp\\.prebaked\\.sqlite)");
	private static final Pattern BIBLE = Pattern.compile("/appbible/APP_ID_PLACEHOLDER/(download|chapter|audio)/(.+)");

	/** The target (path and query, as sent) of every request, in order; tests read it. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	private final Path dir;
	private final SSLServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "appserve");
		t.setDaemon(true);
		return t;
	});

	private AppServe(Path dir, SSLServerSocket socket) {
		this.dir = dir;
		this.socket = socket;
	}

	public static AppServe start(Path contentDir) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(System.getProperty("appserve.keystore")))) {
			ks.load(in, "appserve".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "appserve".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("appserve.example"), 443));
		AppServe server = new AppServe(contentDir, socket);
		server.pool.execute(server::accept);
		return server;
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		pool.shutdownNow();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				try {
					pool.execute(() -> serve(s));
				} catch (RejectedExecutionException stopped) {
					// accepted while stop() ran: close it, or the app would wait for a reply forever
					s.close();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			String[] request = readLine(in).split(" ");
			while (!readLine(in).isEmpty()) {
				// headers are not needed
			}
			String target = request[1];
			requests.add(target);
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> query = new HashMap<>();
			if (q >= 0) {
				for (String pair : target.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) query.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
				}
			}
			Object[] reply;
			try {
				reply = reply(dec(path.replace("+", "%2B")), query);
			} catch (Exception e) {
				e.printStackTrace();
				reply = new Object[] { 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8) };
			}
			byte[] body = (byte[]) reply[2];
			int status = (Integer) reply[0];
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Error") + "\r\n"
					+ "Content-Type: " + reply[1] + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			if (!request[0].equals("HEAD")) out.write(body);
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	/** {status, content type, body} */
	@SuppressWarnings("unchecked")
	private Object[] reply(String path, Map<String, String> query) throws Exception {
		if (path.equals("/api/appserve")) {
			String action = query.getOrDefault("action", "");
			if (action.equals("getHashes"))
				return ok("text/plain", Content.BASE + "/hashes/external_db.sqlite");
			if (action.equals("getObjectGroup"))
				return ok("application/json", Json.write(new Content(dir).objectGroup((List<Object>) Json.parse(query.get("oid")))));
			if (action.equals("getLiveFeedItems"))
				return ok("application/json", new Content(dir).feed(query.get("type"), query.get("id")));
		} else if (path.equals("/hashes/external_db.sqlite")) {
			return ok("application/x-sqlite3", new Content(dir).hashDb());
		}
		Matcher m = APP.matcher(path);
		if (m.matches()) {
			Content c = new Content(dir);
			return m.group(3).endsWith(".zip") ? ok("application/zip", c.inappZip()) : ok("application/x-sqlite3", c.prebaked());
		}
		m = BIBLE.matcher(path);
		if (m.matches()) {
			if (m.group(1).equals("download")) {
				byte[] zip = new Content(dir).bibleZip(m.group(2));
				if (zip != null) return ok("application/zip", zip);
			} else if (m.group(2).endsWith(m.group(1).equals("chapter") ? ".html" : ".mp3")) {
				return file(dir.resolve("bibles"), m.group(2));
			}
		} else if (path.startsWith("/userfiles/")) {
			return file(dir.resolve("userfiles"), path.substring("/userfiles/".length()));
		}
		return notFound();
	}

	private static Object[] file(Path root, String rel) throws IOException {
		Path f = root.resolve(rel).normalize();
		if (!f.startsWith(root.normalize()) || !Files.isRegularFile(f)) return notFound();
		String name = f.getFileName().toString();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = Map.of("png", "image/png", "jpg", "image/jpeg", "mp3", "audio/mpeg", "mp4", "video/mp4",
				"pdf", "application/pdf", "html", "text/html; charset=UTF-8", "json", "application/json").getOrDefault(ext, "application/octet-stream");
		return new Object[] { 200, type, Files.readAllBytes(f) };
	}

	private static Object[] ok(String type, Object body) {
		return new Object[] { 200, type, body instanceof byte[] ? body : String.valueOf(body).getBytes(StandardCharsets.UTF_8) };
	}

	private static Object[] notFound() {
		return new Object[] { 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8) };
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) throw new IOException("closed");
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}
}
