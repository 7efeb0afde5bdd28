/*
 * Stand-in for the app's backend (the original server is not available): a small HTTP server on
 * the JDK's com.sun.net.httpserver that serves Utils.WebServiceUrl (system property
 * "webservice.url", default http://127.0.0.1:18080):
 *   POST /webtrade           every command the app sends (form field "cmd"), answered by Backend
 *   POST /fileUpLoad.go      the head upload (multipart "app_user_id", "file")
 *   GET  /images/*, /upload/* the placeholder images in stubs/backend/images and uploaded files
 *   POST /astro/astro.http.php  the horoscope service (path of Utils.AstroUrl)
 * State lives in memory and starts from stubs/backend/seed.json (directory: system property
 * "backend.dir", default stubs/backend under the working directory or beside target/classes).
 * Run: java -cp "target/classes:<deps>" backend.BackendServer   (tests: BackendServer.start() / stop())
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

	/** Same property and default as com.rentaren.beacon.Utils.WebServiceUrl (read here so Utils is never loaded). */
	static String serviceUrl() {
		return System.getProperty("webservice.url", "http://127.0.0.1:18080");
	}

	private static BackendServer running;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService pool;
	private final Backend backend;
	private final File images;
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	static boolean verbose;

	/** Starts the server on the port of Utils.WebServiceUrl, or returns the one already running. */
	public static synchronized BackendServer start() {
		if (running == null) {
			try {
				running = new BackendServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	/** Stops the server; the next start() begins again from the seed. */
	public void stop() {
		synchronized (BackendServer.class) {
			http.stop(0);
			pool.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	/** The verification code last sent by SMS to the phone for type ("0" register, "1" reset), or null: what the user reads on the phone. */
	public String sentCode(String phone, String type) {
		return backend.sentCode(phone, type);
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		start();
		System.out.println("backend: serving " + serviceUrl() + " (Ctrl-C stops)");
		Thread.currentThread().join();
	}

	private BackendServer() throws IOException {
		URI uri = URI.create(serviceUrl());
		int port = uri.getPort() > 0 ? uri.getPort() : 80;
		String ctx = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
		String base = "http://127.0.0.1:" + port + ctx;
		File dir = new File(System.getProperty("backend.dir", "stubs/backend"));
		if (!new File(dir, "seed.json").isFile() && System.getProperty("backend.dir") == null) {
			try { // not started from the checkout: look beside target/classes
				dir = new File(new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "../../stubs/backend");
			} catch (Exception e) {
				// keep the default; the seed's absence is reported below
			}
		}
		images = new File(dir, "images");
		backend = new Backend(new File(dir, "seed.json"), base);
		String astro = URI.create(System.getProperty("astro.url", serviceUrl() + "/astro/astro.http.php")).getPath();

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext(ctx + "/webtrade", ex -> {
			Map<String, String> p = form(ex);
			String cmd = p.getOrDefault("cmd", "");
			if (verbose) {
				System.out.println("backend: " + cmd + " " + p.toString().replaceAll("(password=)[^,}]*", "$1***"));
			}
			send(ex, 200, "application/json; charset=utf-8", json(backend.handle(cmd, p)));
		});
		http.createContext(ctx + "/fileUpLoad.go", ex -> {
			Map<String, Object> parts = multipart(ex);
			Map<String, String> r = new HashMap<>();
			Object file = parts.get("file");
			String name = (String) parts.getOrDefault("file.name", "head.png");
			String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')) : ".png";
			String user = String.valueOf(parts.getOrDefault("app_user_id", "")).trim();
			if (file instanceof byte[] && ((byte[]) file).length > 0 && backend.hasUser(user)) {
				String rel = "upload/" + user + "_" + System.currentTimeMillis() + ext.toLowerCase();
				uploads.put(rel, (byte[]) file);
				r.put("state", "SUCCESS");
				r.put("url", base + "/" + rel);
				r.put("relativePath", rel);
			} else {
				r.put("state", "ERROR");
				r.put("url", "");
				r.put("relativePath", "");
			}
			send(ex, 200, "application/json; charset=utf-8", json(GSON.toJsonTree(r)));
		});
		http.createContext(ctx + "/images/", ex -> {
			String name = ex.getRequestURI().getPath().substring((ctx + "/images/").length());
			File f = new File(images, name);
			if (name.matches("[A-Za-z0-9_.-]+") && f.isFile()) {
				send(ex, 200, type(name), Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext(ctx + "/upload/", ex -> {
			byte[] b = uploads.get(ex.getRequestURI().getPath().substring(ctx.length() + 1));
			send(ex, b == null ? 404 : 200, b == null ? "text/plain" : type(ex.getRequestURI().getPath()),
					b == null ? "not found".getBytes(StandardCharsets.UTF_8) : b);
		});
		http.createContext(ctx + "/goods/", ex -> page(ex, "商品页面（替身服务器）"));
		http.createContext(ctx + "/download/", ex -> page(ex, "安装包下载（替身服务器）"));
		http.createContext(astro, ex -> {
			Map<String, String> p = form(ex);
			int id;
			try {
				id = Integer.parseInt(p.getOrDefault("id", "").trim());
			} catch (NumberFormatException e) {
				id = -1;
			}
			send(ex, 200, "application/json; charset=utf-8", json(backend.astro(p.getOrDefault("fun", ""), id)));
		});
		http.start();
	}

	private static byte[] json(JsonElement e) {
		return GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
	}

	/** The share links (wapGoodsURL) and the download address (down_path) name pages here. */
	private static void page(HttpExchange ex, String title) throws IOException {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>"
				+ ex.getRequestURI().getPath() + "</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String type(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** Form fields of the query string and of a urlencoded body (UTF-8). */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String b = new String(body(ex), StandardCharsets.UTF_8);
		for (String s : ((q == null ? "" : q) + "&" + b).split("&")) {
			int i = s.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(s.substring(0, i), "UTF-8"), URLDecoder.decode(s.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** multipart/form-data: text parts as Strings, file parts as byte[] (and "name.name" = file name). */
	private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
		Map<String, Object> parts = new HashMap<>();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] data = body(ex);
		int bi = ct.indexOf("boundary=");
		if (bi < 0) {
			return parts;
		}
		byte[] delim = ("--" + ct.substring(bi + 9).replaceAll(";.*", "").replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(data, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // skip the CRLF after the boundary
			int next = indexOf(data, delim, start);
			if (next < 0 || start > data.length) {
				break;
			}
			int hEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hEnd > 0 && hEnd < next) {
				String headers = new String(data, start, hEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(data, hEnd + 4, Math.max(hEnd + 4, next - 2));
				String name = attr(headers, "name");
				String file = attr(headers, "filename");
				if (name != null) {
					if (file != null) {
						parts.put(name, content);
						parts.put(name + ".name", file);
					} else {
						parts.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
		return parts;
	}

	private static String attr(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
