// Stand-in for the web services that the app calls (video search and details, suggestions,
// three MP3 converters, thumbnails, the update service): one small server on 127.0.0.1 ports 80
// and 443, working from stubs/catalogue.tsv and stubs/update-rules.tsv. The JVM's
// -Djdk.net.hosts.file=stubs/hosts points the hosts here; the TLS certificate that it makes for
// www.googleapis.com and update-service.example is trusted through -Djavax.net.ssl.trustStore.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
	/**
	 * Converters refuse by length: the first over 10 minutes, the second over 20, the third over an hour.
	 * A live stream (length 0) the second refuses and the others never finish converting.
	 */
	static final int ALPHA_MAX_SECONDS = 600, GAMMA_MAX_SECONDS = 1200, BETA_MAX_SECONDS = 3600;
	/** Served audio is this many bytes for each second of the video. */
	static final int BYTES_PER_SECOND = 2000;
	static final int PAGE_SIZE = 50;
	/** Polls that a conversion takes before it is ready. */
	static final int CONVERSION_POLLS = 3;
	static final String PASSWORD = "changeit";

	private static ReplacementServer running;
	private final File stubs;
	private final Map<String, String[]> catalogue = new LinkedHashMap<>();
	private final Map<String, Integer> polls = new ConcurrentHashMap<>();
	private HttpServer http;
	private HttpsServer https;

	private ReplacementServer(File stubs) throws IOException {
		this.stubs = stubs;
		for (String line : Files.readAllLines(new File(stubs, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\t");
			catalogue.put(f[0], f);
		}
	}

	/** Starts the server once; a server already listening on the ports (another run of this JVM's tests) is used as it is. */
	public static synchronized void ensureStarted() throws Exception {
		if (running != null) return;
		ReplacementServer server = new ReplacementServer(new File(System.getProperty("stubs.dir", "stubs")));
		try {
			server.start(new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs-tls.p12")));
		} catch (BindException alreadyRunning) {
			server.stop();
		}
		running = server;
	}

	/** Takes the server down, so that a test sees the hosts unreachable until ensureStarted. */
	public static synchronized void stopForTest() {
		if (running != null) running.stop();
		running = null;
	}

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("Replacement server on 127.0.0.1:80 and :443");
	}

	private void start(File keyStoreFile) throws Exception {
		makeCertificate(keyStoreFile);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", this::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "replacement-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	private void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
	}

	/** Makes the certificate if it is missing. The JVM reads the trust store at its first TLS use, so HostRunner calls this first. */
	public static void makeCertificate(File keyStoreFile) throws Exception {
		if (keyStoreFile.exists()) return;
		keyStoreFile.getAbsoluteFile().getParentFile().mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "googleapis",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.googleapis.com",
				"-ext", "SAN=dns:www.googleapis.com,dns:update-service.example", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			route(ex, host, path, q);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
		switch (host + path) {
		// Only q and pageToken are read; the key and other parameters that the YouTube Data API
		// requires or honours are ignored, and a video matches when every query word occurs in its
		// title or channel.
		case "www.googleapis.com/youtube/v3/search":
			json(ex, search(q.getOrDefault("q", ""), q.get("pageToken")));
			return;
		case "www.googleapis.com/youtube/v3/videos":
			json(ex, videos(q.getOrDefault("id", "")));
			return;
		case "suggestqueries.google.com/complete/search":
			json(ex, suggestions(q.getOrDefault("q", "")));
			return;
		case "www.youtube-mp3.org/a/pushItem/": {
			String[] v = videoOfWatchUrl(q.getOrDefault("item", ""));
			if (v == null || seconds(v) > ALPHA_MAX_SECONDS) {
				text(ex, "$$$ERROR$$$");
			} else {
				polls.put("alpha" + v[0], 0);
				text(ex, v[0]);
			}
			return;
		}
		case "www.youtube-mp3.org/a/itemInfo/": {
			String id = q.getOrDefault("video_id", "");
			int n = polls.merge("alpha" + id, 1, Integer::sum);
			String status = n > CONVERSION_POLLS && !live(video(id)) ? "serving" : n > 1 ? "converting" : "pending";
			text(ex, "info = {\"title\" : " + quote(video(id) == null ? "" : video(id)[1]) + ", \"status\" : \"" + status
					+ "\", \"h\" : \"" + Integer.toHexString(id.hashCode()) + "\"};");
			return;
		}
		case "www.youtube-mp3.org/get":
			audio(ex, video(q.getOrDefault("video_id", "")));
			return;
		case "youtubeinmp3.com/fetch/": {
			String[] v = videoOfWatchUrl(q.getOrDefault("video", ""));
			if (v == null || seconds(v) > GAMMA_MAX_SECONDS || live(v)) {
				json(ex, "[{\"error\": \"The video is too long or unavailable.\"}]");
			} else {
				json(ex, "[{\"title\": " + quote(v[1]) + ", \"length\": \"" + seconds(v) + "\", \"link\": \"http://youtubeinmp3.com/download/get/?i=" + v[0] + "\"}]");
			}
			return;
		}
		case "youtubeinmp3.com/download/get/":
			audio(ex, video(q.getOrDefault("i", "")));
			return;
		case "www.youtubemp3pro.com/api/request.php": {
			String[] v = video(q.getOrDefault("id", ""));
			if (v == null) {
				json(ex, "{\"status\": \"error\", \"message\": \"Video not found\"}");
			} else if (seconds(v) > BETA_MAX_SECONDS) {
				json(ex, "{\"status\": \"error\", \"message\": \"Video is too long for conversion\"}");
			} else {
				polls.put("beta" + v[0], 0);
				json(ex, "{\"status\": \"ok\", \"ready\": \"0\", \"type\": \"convert\", \"downloadUrl\": \"http://www.youtubemp3pro.com/download/" + v[0] + "\"}");
			}
			return;
		}
		case "www.youtubemp3pro.com/api/get_progress.php": {
			String id = q.getOrDefault("id", "");
			int n = polls.merge("beta" + id, 1, Integer::sum);
			json(ex, "{\"ready\": " + (n > CONVERSION_POLLS && !live(video(id)) ? 1 : 0) + ", \"progress\": " + Math.min(100, n * 100 / (CONVERSION_POLLS + 1)) + "}");
			return;
		}
		case "www.youtubemp3pro.com/download.php":
			audio(ex, video(q.getOrDefault("id", "")));
			return;
		case "update-service.example/api/check":
			json(ex, update(q.getOrDefault("p", ""), q.getOrDefault("v", "")));
			return;
		default:
		}
		if (host.equals("www.youtubemp3pro.com") && path.startsWith("/download/") && video(path.substring(10)) != null) {
			String id = path.substring(10);
			send(ex, 200, "text/html", ("<html><body><h1>" + video(id)[1] + "</h1><a href=\"http://www.youtubemp3pro.com/\">Home</a> "
					+ "<a href=\"http://www.youtubemp3pro.com/download.php?id=" + id + "\">Download MP3</a></body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("i.ytimg.com") && path.matches("/vi/[^/]+/hqdefault.jpg") && video(path.split("/")[2]) != null) {
			send(ex, 200, "image/png", thumbnail(path.split("/")[2]));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String search(String query, String pageToken) {
		List<String[]> found = new ArrayList<>();
		for (String[] v : catalogue.values()) {
			String text = (v[1] + " " + v[2]).toLowerCase(Locale.ENGLISH);
			boolean all = true;
			for (String word : query.toLowerCase(Locale.ENGLISH).trim().split("\\s+")) {
				all &= text.contains(word);
			}
			if (all) found.add(v);
		}
		// Page tokens here are "page" plus the offset of the next result, unlike the API's opaque
		// tokens; with 120 matches, no token gives 0–49 and "page50", then 50–99 and "page100",
		// then 100–119 and none. A token not of this form throws, and handle answers 500.
		int start = pageToken == null ? 0 : Integer.parseInt(pageToken.substring(4));
		int end = Math.min(found.size(), start + PAGE_SIZE);
		StringBuilder s = new StringBuilder("{\"kind\": \"youtube#searchListResponse\", ");
		if (end < found.size()) s.append("\"nextPageToken\": \"page").append(end).append("\", ");
		s.append("\"pageInfo\": {\"totalResults\": ").append(found.size()).append(", \"resultsPerPage\": ").append(PAGE_SIZE).append("}, \"items\": [");
		for (int i = start; i < end; i++) {
			String[] v = found.get(i);
			s.append(i > start ? ", " : "").append("{\"id\": {\"kind\": \"youtube#video\", \"videoId\": \"").append(v[0])
					.append("\"}, \"snippet\": {\"title\": ").append(quote(v[1])).append(", \"channelTitle\": ").append(quote(v[2]))
					.append(", \"thumbnails\": {\"high\": {\"url\": \"http://i.ytimg.com/vi/").append(v[0]).append("/hqdefault.jpg\"}}}}");
		}
		return s.append("]}").toString();
	}

	private String videos(String ids) {
		StringBuilder s = new StringBuilder("{\"items\": [");
		String sep = "";
		for (String id : ids.split(",")) {
			String[] v = video(id);
			if (v == null) continue;
			// Each item carries only id and contentDetails.duration, whatever the part parameter
			// asks for, unlike the API, which returns the parts requested.
			s.append(sep).append("{\"id\": \"").append(id).append("\", \"contentDetails\": {\"duration\": \"").append(iso(seconds(v))).append("\"}}");
			sep = ", ";
		}
		return s.append("]}").toString();
	}

	/** ISO 8601 as the video API writes it: PT#H#M#S, parts that are zero left out. */
	static String iso(int seconds) {
		int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return "PT" + (h > 0 ? h + "H" : "") + (m > 0 ? m + "M" : "") + (s > 0 || seconds == 0 ? s + "S" : "");
	}

	private String suggestions(String query) {
		StringBuilder s = new StringBuilder("[" + quote(query) + ", [");
		int n = 0;
		for (String[] v : catalogue.values()) {
			if (n < 10 && v[1].toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
				s.append(n++ > 0 ? ", " : "").append(quote(v[1].toLowerCase(Locale.ENGLISH)));
			}
		}
		return s.append("]]").toString();
	}

	private String update(String pkg, String version) throws IOException {
		for (String line : Files.readAllLines(new File(stubs, "update-rules.tsv").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", 3);
			if (!line.startsWith("#") && f.length == 3 && f[0].equals(pkg) && f[1].equals(version)) return f[2];
		}
		return "{\"error\": \"unknown application or version\"}";
	}

	private void audio(HttpExchange ex, String[] v) throws IOException {
		if (v == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = new byte[seconds(v) * BYTES_PER_SECOND];
		for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 418 == 0 ? 0xFF : i % 418 == 1 ? 0xFB : i * 31);
		send(ex, 200, "audio/mpeg", body);
	}

	/** A one-colour PNG, its colour taken from the video id. */
	private static byte[] thumbnail(String id) throws IOException {
		// A 120×90 PNG, sent as image/png at a .jpg path, where the real hqdefault thumbnail is a
		// 480×360 JPEG.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++) for (int y = 0; y < 90; y++) img.setRGB(x, y, id.hashCode() & 0xFFFFFF);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private String[] video(String id) {
		return catalogue.get(id);
	}

	/** The video of a "www.youtube.com/watch?v=ID" address, as the converters are given it. */
	private String[] videoOfWatchUrl(String url) {
		return video(url.replaceFirst(".*[?&]v=", ""));
	}

	private static int seconds(String[] v) {
		return Integer.parseInt(v[3]);
	}

	private static boolean live(String[] v) {
		return v != null && seconds(v) == 0;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
