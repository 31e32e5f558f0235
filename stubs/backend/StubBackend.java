// Stand-in for the app's own backend (config, meta, charts, AdsWizz afr, themes, media) and for Twitter's sign-in and API:
// those servers are not available here.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loopback HTTP server for runs and tests. Data comes from stubs/backend/data (relative to the working directory);
 * "{{BASE}}" in served text becomes base(). The config is the legacy XML one. Requests are answered by path.
 * HTTPS through the proxy (a CONNECT to tunnelPort(), sent when https.proxyHost/https.proxyPort point there) reaches
 * the same answers over TLS, with a certificate for {@link #TLS_HOST} made for this run and trusted by sslContext().
 */
public final class StubBackend
{
	private static final byte[] AUDIO_BYTES = { (byte)0xFF, (byte)0xFB, (byte)0x90, 0x44, 0, 0, 0, 0, 0, 0, 0, 0 };
	// A live stream sends this many audio bytes between ICY metadata blocks, four times a second.
	private static final int ICY_META_INTERVAL = 4000;
	/** The outside host the app asks for over HTTPS. */
	private static final String TLS_HOST = "radioactive.adswizz.com";

	private final SSLContext tls;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnel;

	private final HttpServer server;
	private final ExecutorService executor;
	private final Path dataDir;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile String afrImageHtml = null;
	private volatile String afrTextHtml = null;
	private volatile String adsJson = null;
	private volatile String streamMeta = "";
	// Twitter: callback and verifier per request token issued, access tokens issued, statuses posted.
	private final Map<String, String> twitterCallbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> twitterVerifiers = new ConcurrentHashMap<String, String>();
	private final Set<String> twitterAccessTokens = ConcurrentHashMap.newKeySet();
	private final List<JSONObject> tweets = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final AtomicLong twitterIds = new AtomicLong(1000);

	private StubBackend() throws IOException
	{
		this.dataDir = Paths.get("stubs", "backend", "data");
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.executor = Executors.newCachedThreadPool(r -> {
			final Thread t = new Thread(r, "StubBackend");
			t.setDaemon(true);
			return t;
		});
		this.server.setExecutor(executor);
		this.server.createContext("/", this::handle);
		this.tls = makeTls();
		this.tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		this.tlsServer.setExecutor(executor);
		this.tlsServer.createContext("/", this::handle);
		this.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	public static StubBackend start() throws IOException
	{
		final StubBackend backend = new StubBackend();
		backend.server.start();
		backend.tlsServer.start();
		backend.executor.execute(backend::acceptTunnels);
		return backend;
	}

	/** A key and self-signed certificate for TLS_HOST, made by the JDK's keytool; the context trusts that certificate. */
	private static SSLContext makeTls() throws IOException
	{
		final Path store = Files.createTempDirectory("stub-tls").resolve("stub.p12");
		final char[] pass = "stubpass".toCharArray();
		try
		{
			final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + TLS_HOST,
					"-ext", "SAN=dns:" + TLS_HOST, "-storetype", "PKCS12", "-keystore", store.toString(),
					"-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
			final KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store))
			{
				keys.load(in, pass);
			}
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			final SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return context;
		}
		catch (GeneralSecurityException | InterruptedException e)
		{
			throw new IOException(e);
		}
	}

	/** Takes CONNECT requests and joins each one to the TLS server, whatever host it names. */
	private void acceptTunnels()
	{
		while (!tunnel.isClosed())
		{
			try
			{
				final Socket client = tunnel.accept();
				executor.execute(() -> openTunnel(client));
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void openTunnel(Socket client)
	{
		try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort()))
		{
			final InputStream in = c.getInputStream();
			// The request line and headers end at the first empty line.
			int last = 0, b;
			while ((b = in.read()) >= 0 && !(b == '\n' && last == '\n'))
				if (b != '\r') last = b;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			c.getOutputStream().flush();
			executor.execute(() -> pump(target, c));
			pump(c, target);
		}
		catch (IOException e)
		{
			// The client went away.
		}
	}

	private static void pump(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		}
		catch (IOException e)
		{
			// Either side closed.
		}
	}

	/** Port of the HTTPS proxy (CONNECT) that leads to this server. */
	public int tunnelPort()
	{
		return tunnel.getLocalPort();
	}

	/** Trusts this run's certificate for TLS_HOST. */
	public SSLContext sslContext()
	{
		return tls;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public String base()
	{
		return "http://127.0.0.1:" + port();
	}

	public void stop()
	{
		server.stop(0);
		tlsServer.stop(0);
		try
		{
			tunnel.close();
		}
		catch (IOException e)
		{
			// Already closed.
		}
		executor.shutdownNow();
	}

	/** Path and query (raw, as sent) of every request so far, oldest first. */
	public List<String> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	/** Texts of the Twitter statuses posted so far, oldest first. */
	public List<String> statuses()
	{
		synchronized (tweets)
		{
			final List<String> texts = new ArrayList<String>();
			for (JSONObject tweet : tweets) texts.add(tweet.optString("text"));
			return texts;
		}
	}

	/** afr answers: image zones (pre/mid-roll image, song companion) get imageHtml, text zones get textHtml; null = empty body. */
	public void setAfr(String imageHtml, String textHtml)
	{
		this.afrImageHtml = imageHtml;
		this.afrTextHtml = textHtml;
	}

	/** The ICY metadata that the live /stream/ answers carry from now on (an AdsWizz ad marker, say); null for none. */
	public void setStreamMeta(String text)
	{
		this.streamMeta = text != null ? text : "";
	}

	/** Replaces data/ads.json in the config answers ({{BASE}} is still replaced); null goes back to the file. */
	public void setAdsJson(String json)
	{
		this.adsJson = json;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		final String path = ex.getRequestURI().getRawPath();
		final String rawQuery = ex.getRequestURI().getRawQuery();
		requests.add(rawQuery != null ? path + "?" + rawQuery : path);
		try
		{
			final Map<String, String> q = parseQuery(rawQuery);
			if (path.equals("/config.php")) config(ex);
			else if (path.equals("/index.php")) meta(ex, q.get("m"), intParam(q, "next"), intParam(q, "previous"));
			else if (path.equals("/charts.php")) charts(ex, q.get("m"));
			else if (path.equals("/www/delivery/afr.php")) afr(ex, intParam(q, "zoneid"));
			else if (path.startsWith("/themes/") && path.endsWith(".zip")) theme(ex, path.substring(8, path.length() - 4));
			else if (path.startsWith("/covers/") || path.startsWith("/ads/") || path.startsWith("/podcasts/")) image(ex, path);
			else if (path.startsWith("/stream/") && "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"))) icyStream(ex);
			else if (path.startsWith("/stream/") || path.startsWith("/media/")) send(ex, 200, "audio/mpeg", AUDIO_BYTES);
			else if (path.startsWith("/ping/")) send(ex, 200, "text/plain", new byte[0]);
			else if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) twitter(ex, path, q);
			else notFound(ex);
		}
		catch (Exception e)
		{
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private void config(HttpExchange ex) throws IOException
	{
		final String ads = adsJson != null ? adsJson.replace("{{BASE}}", base()) : readData("ads.json");
		sendText(ex, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config><AppConfig><![CDATA[" + readData("config.json")
				+ "]]></AppConfig><AdsManager><![CDATA[" + ads + "]]></AdsManager></config>\n");
	}

	private void meta(HttpExchange ex, String stationId, int next, int previous) throws Exception
	{
		final JSONArray playlist = stationId != null ? new JSONObject(readData("playlists.json")).optJSONArray(stationId) : null;
		if (playlist == null || playlist.length() == 0)
		{
			notFound(ex);
			return;
		}
		final int n = playlist.length();
		long total = 0;
		for (int i = 0; i < n; i++) total += playlist.getJSONObject(i).getLong("duration");
		long t = (System.currentTimeMillis() / 1000) % total;
		int current = 0;
		while (t >= playlist.getJSONObject(current).getLong("duration"))
		{
			t -= playlist.getJSONObject(current).getLong("duration");
			current++;
		}
		final JSONArray nextSongs = new JSONArray();
		for (int i = 1; i <= next; i++) nextSongs.put(playlist.getJSONObject((current + i) % n));
		// Most recent first.
		final JSONArray previousSongs = new JSONArray();
		for (int i = 1; i <= previous; i++) previousSongs.put(playlist.getJSONObject(((current - i) % n + n) % n));
		final JSONObject answer = new JSONObject();
		answer.put("current", playlist.getJSONObject(current));
		answer.put("next", nextSongs);
		answer.put("previous", previousSongs);
		sendText(ex, "application/json", answer.toString());
	}

	private void charts(HttpExchange ex, String stationId) throws Exception
	{
		final JSONArray items = stationId != null ? new JSONObject(readData("charts.json")).optJSONArray(stationId) : null;
		if (items == null)
		{
			notFound(ex);
			return;
		}
		sendText(ex, "application/json", new JSONObject().put("items", items).toString());
	}

	private void afr(HttpExchange ex, int zoneId) throws IOException
	{
		String html = null;
		if (zoneId == 1 || zoneId == 2 || zoneId == 6) html = afrImageHtml;
		else if (zoneId == 3 || zoneId == 4) html = afrTextHtml;
		sendText(ex, "text/html", html != null ? html.replace("{{BASE}}", base()) : "");
	}

	/**
	 * Twitter's OAuth 1.0a sign-in and the two API calls the app makes. Signatures are not checked, but a token this server
	 * did not issue (or a wrong verifier) gets 401. The authorize page redirects straight to the app's callback.
	 */
	private void twitter(HttpExchange ex, String path, Map<String, String> q) throws Exception
	{
		final Map<String, String> oauth = new HashMap<String, String>();
		final String authorization = ex.getRequestHeaders().getFirst("Authorization");
		final Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization != null ? authorization : "");
		while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		// twitter4j sends oauth_callback and oauth_verifier, like the status, as form parameters; the authorize page gets
		// its oauth_token in the query.
		final Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		oauth.putAll(q);
		oauth.putAll(form);
		final String token = oauth.get("oauth_token");
		if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_callback"))
		{
			final String requestToken = "request" + twitterIds.incrementAndGet();
			twitterCallbacks.put(requestToken, oauth.get("oauth_callback"));
			sendText(ex, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret=" + requestToken + "-secret&oauth_callback_confirmed=true");
		}
		else if (path.equals("/oauth/authorize") && token != null && twitterCallbacks.containsKey(token))
		{
			final String verifier = "verifier" + twitterIds.incrementAndGet();
			twitterVerifiers.put(token, verifier);
			final String callback = twitterCallbacks.get(token);
			ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
			ex.sendResponseHeaders(302, -1);
		}
		else if (path.equals("/oauth/access_token") && token != null && twitterVerifiers.remove(token, oauth.get("oauth_verifier")))
		{
			twitterCallbacks.remove(token);
			final String accessToken = "access" + twitterIds.incrementAndGet();
			twitterAccessTokens.add(accessToken);
			sendText(ex, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + accessToken + "-secret&user_id=1&screen_name=listener");
		}
		else if (path.equals("/1.1/statuses/update.json") && twitterAccessTokens.contains(token))
		{
			// Stores every status as given, even a repeat or text of any length, where Twitter
			// refuses a duplicate of a recent status and text over its length limit.
			final JSONObject tweet = new JSONObject().put("id", twitterIds.incrementAndGet()).put("text", form.get("status"))
					.put("created_at", DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC)))
					.put("user", new JSONObject().put("id", 1).put("name", "Listener").put("screen_name", "listener"));
			tweets.add(tweet);
			sendText(ex, "application/json", tweet.toString());
		}
		else if (path.equals("/1.1/search/tweets.json") && twitterAccessTokens.contains(token))
		{
			final String query = q.containsKey("q") ? q.get("q") : "";
			final JSONArray found = new JSONArray();
			// Matches by case-sensitive substring over every stored status and ignores count and
			// other search parameters. Twitter's search ignores case and returns at most 15
			// results unless count asks for more.
			for (JSONObject tweet : new ArrayList<JSONObject>(tweets))
				if (tweet.getString("text").contains(query)) found.put(tweet);
			sendText(ex, "application/json", new JSONObject().put("statuses", found)
					.put("search_metadata", new JSONObject().put("query", query).put("count", found.length())).toString());
		}
		else send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A live stream with ICY metadata, held open until the client leaves: after every ICY_META_INTERVAL audio bytes, a
	 * block with the current metadata when it has changed since the last one sent, else length 0.
	 */
	private void icyStream(HttpExchange ex) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_META_INTERVAL));
		ex.sendResponseHeaders(200, 0);
		final byte[] audio = new byte[ICY_META_INTERVAL];
		for (int i = 0; i < audio.length; i++) audio[i] = AUDIO_BYTES[i % AUDIO_BYTES.length];
		String sent = "";
		try (OutputStream out = ex.getResponseBody())
		{
			while (true)
			{
				out.write(audio);
				final String meta = streamMeta;
				if (meta.equals(sent)) out.write(0);
				else
				{
					final byte[] text = meta.getBytes(StandardCharsets.UTF_8);
					final int blocks = Math.max(1, (text.length + 15) / 16);
					out.write(blocks);
					out.write(Arrays.copyOf(text, blocks * 16));
					sent = meta;
				}
				out.flush();
				Thread.sleep(250);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The client left, or the server stopped.
		}
	}

	private void theme(HttpExchange ex, String name) throws IOException
	{
		final Path folder = dataDir.resolve("themes").resolve(name);
		if (!Files.isDirectory(folder))
		{
			notFound(ex);
			return;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder))
		{
			for (Path file : (Iterable<Path>)files.filter(Files::isRegularFile).sorted()::iterator)
			{
				// Entries sit under "<name>/", the folder the app unzips into its cache.
				zip.putNextEntry(new ZipEntry(name + "/" + folder.relativize(file).toString().replace('\\', '/')));
				zip.write(file.toString().endsWith(".json")
						? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{{BASE}}", base()).getBytes(StandardCharsets.UTF_8)
						: Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		send(ex, 200, "application/zip", bytes.toByteArray());
	}

	// A solid PNG whose colour follows the file name; banners are banner-shaped.
	private void image(HttpExchange ex, String path) throws IOException
	{
		if (!path.endsWith(".png"))
		{
			notFound(ex);
			return;
		}
		final boolean banner = path.startsWith("/ads/");
		final int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
		send(ex, 200, "image/png", SolidPng(banner ? 320 : 64, banner ? 50 : 64, rgb));
	}

	static byte[] SolidPng(int width, int height, int rgb) throws IOException
	{
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private String readData(String name) throws IOException
	{
		return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8).replace("{{BASE}}", base());
	}

	private static Map<String, String> parseQuery(String rawQuery)
	{
		final Map<String, String> q = new HashMap<String, String>();
		if (rawQuery == null) return q;
		for (String pair : rawQuery.split("&"))
		{
			final int eq = pair.indexOf('=');
			final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static int intParam(Map<String, String> q, String key)
	{
		try
		{
			return Integer.parseInt(q.get(key));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static void notFound(HttpExchange ex) throws IOException
	{
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void sendText(HttpExchange ex, String type, String text) throws IOException
	{
		send(ex, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		}
	}
}
