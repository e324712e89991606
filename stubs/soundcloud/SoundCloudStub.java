/*
 * Stand-in for the SoundCloud API server (api.soundcloud.com), which can't be reached here. It serves
 * only what the app's upload calls, and really stores what it is sent:
 *   POST /oauth2/token (grant_type=password)   a token for the user and password it was started with, else 401
 *   POST /tracks (multipart)                   stores track[title] and track[asset_data], answers 201
 *   PUT  /groups/<group>/contributions/<id>    adds the track to the group
 *   POST /tracks/<id>/comments/                stores comment[body] and comment[timestamp] on the track
 * The app's wrapper always speaks HTTPS to api.soundcloud.com:443, so the stand-in is reached as an HTTP
 * proxy (-Dhttp.proxyHost/-Dhttp.proxyPort in the app's JVM): it answers CONNECT and serves the tunnel with
 * its own certificate for api.soundcloud.com, which the app's JVM trusts (-Djavax.net.ssl.trustStore).
 * The build makes both stores in target/soundcloud-stub (mvn test-compile). It runs as a program of its
 * own, as a server does, and keeps what it stores in a folder, one folder per track:
 *   <id>/title, <id>/audio, <id>/groups (a line per group), <id>/comments (a line per comment: timestamp, tab, body)
 *
 * Run it: java stubs/soundcloud/SoundCloudStub.java USER PASSWORD STORE_FOLDER [PORT] [KEYSTORE]
 */
package soundcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SoundCloudStub {

	private static final Pattern CONTRIBUTION = Pattern.compile("/groups/(\\d+)/contributions/(\\d+)");
	private static final Pattern COMMENTS = Pattern.compile("/tracks/(\\d+)/comments/?");

	private final String user;
	private final String password;
	private final Set<String> tokens = new LinkedHashSet<String>();
	private final File store;
	private final HttpsServer https;
	private final ServerSocket proxy;

	public SoundCloudStub(int port, String user, String password, File store, String keyStore, String storePassword) throws Exception {
		this.user = user;
		this.password = password;
		this.store = store;
		store.mkdirs();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, storePassword.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, storePassword.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::acceptTunnels, "SoundCloudStub proxy").start();
	}

	private void acceptTunnels() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client), "SoundCloudStub tunnel").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers one CONNECT and joins the client to the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			String head = readHead(in);
			OutputStream out = c.getOutputStream();
			if (!head.startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Thread up = new Thread(() -> pipe(in, server));
			up.start();
			pipe(server.getInputStream(), c);
			up.join();
		} catch (Exception e) {
			// the client went away
		}
	}

	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				throw new IOException("connection closed");
			head.append((char) b);
		}
		return head.toString();
	}

	private static void pipe(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		synchronized (this) {
			if (method.equals("POST") && path.equals("/oauth2/token")) {
				Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
				if ("password".equals(form.get("grant_type")) && user.equals(form.get("username")) && password.equals(form.get("password"))) {
					// The stub never expires these tokens or checks their scope, unlike the real
					// service; it only reports 3600 seconds in the answer.
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"refresh_token\":\"" + UUID.randomUUID()
							+ "\",\"expires_in\":3600,\"scope\":\"*\"}");
				} else {
					answer(exchange, 401, "{\"error\":\"invalid_grant\"}");
				}
				return;
			}
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			if (!tokens.contains(authorization.replaceFirst("^OAuth ", ""))) {
				answer(exchange, 401, "{\"error\":\"invalid_token\"}");
				return;
			}
			Matcher contribution = CONTRIBUTION.matcher(path);
			Matcher comments = COMMENTS.matcher(path);
			if (method.equals("POST") && path.equals("/tracks")) {
				Map<String, byte[]> parts = multipart(body, contentType);
				if (!parts.containsKey("track[title]") || !parts.containsKey("track[asset_data]")) {
					answer(exchange, 422, "{\"error\":\"track[title] and track[asset_data] are needed\"}");
					return;
				}
				// Track ids here are 1, 2, 3… from the count of stored folders, unlike the ids the
				// real service assigns.
				String id = Integer.toString(store.list().length + 1);
				File track = new File(store, id);
				track.mkdir();
				String title = new String(parts.get("track[title]"), StandardCharsets.UTF_8);
				Files.write(new File(track, "title").toPath(), parts.get("track[title]"));
				Files.write(new File(track, "audio").toPath(), parts.get("track[asset_data]"));
				System.out.println("SoundCloudStub: track " + id + " \"" + title + "\", " + parts.get("track[asset_data]").length + " bytes");
				exchange.getResponseHeaders().add("Location", "https://api.soundcloud.com/tracks/" + id);
				answer(exchange, 201, json(id, title));
			} else if (method.equals("PUT") && contribution.matches() && new File(store, contribution.group(2)).isDirectory()) {
				String id = contribution.group(2);
				append(new File(store, id + "/groups"), contribution.group(1));
				System.out.println("SoundCloudStub: track " + id + " in group " + contribution.group(1));
				answer(exchange, 201, json(id, new String(Files.readAllBytes(new File(store, id + "/title").toPath()), StandardCharsets.UTF_8)));
			} else if (method.equals("POST") && comments.matches() && new File(store, comments.group(1)).isDirectory()) {
				String id = comments.group(1);
				Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
				append(new File(store, id + "/comments"), form.get("comment[timestamp]") + "\t" + form.get("comment[body]"));
				System.out.println("SoundCloudStub: track " + id + " comment at " + form.get("comment[timestamp]") + ": " + form.get("comment[body]"));
				answer(exchange, 201, "{\"track_id\":" + id + ",\"body\":" + quote(form.get("comment[body]"))
						+ ",\"timestamp\":" + quote(form.get("comment[timestamp]")) + "}");
			} else {
				answer(exchange, 404, "{\"error\":\"404 - Not Found\"}");
			}
		}
	}

	private String json(String id, String title) {
		return "{\"id\":" + id + ",\"title\":" + quote(title) + ",\"permalink_url\":\"http://soundcloud.com/" + user + "/track-" + id + "\"}";
	}

	private static void append(File file, String line) throws IOException {
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!boundary.find())
			return parts;
		byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int end = indexOf(body, delimiter, headStart);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (end < 0 || headEnd < 0 || headEnd > end)
				break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find())
				parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, end - 2));
			start = end;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/soundcloud/SoundCloudStub.java USER PASSWORD STORE_FOLDER [PORT] [KEYSTORE]");
			System.exit(2);
		}
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 18443;
		String keyStore = args.length > 4 ? args[4] : "target/soundcloud-stub/server.p12";
		new SoundCloudStub(port, args[0], args[1], new File(args[2]), keyStore, "changeit");
		System.out.println("SoundCloudStub: api.soundcloud.com through the proxy localhost:" + port + ", user " + args[0] + ", storing in " + args[2]);
	}
}
