/*
 * Performs blocking GET requests through HttpURLConnection and offers fire-and-forget or callback
 * variants built on them. GET is the single request path: the background methods submit it to a
 * shared pool of three daemon threads, and GETInBackground hands the result back through a
 * Handler. GET blocks the calling thread for as long as connecting and reading take.
 */
package sg.vallavio.utils.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All HTTP goes through java.net.HttpURLConnection, so the JVM proxy settings (http.proxyHost,
 * http.proxyPort) apply to every request.
 */
public final class HttpUtils {

	/**
	 * Connecting and reading each get this limit separately, so one request is not capped at ten
	 * seconds in total.
	 */
	public static final int TIMEOUT_MILLIS = 10 * 1000;
	private static final String LOG_TAG = "HttpUtils";

	public interface ResultListener {
		void onResult(HttpResponse response);
	}

	/**
	 * At most three requests run at once; further tasks wait in the pool's unbounded queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM alive, so queued requests can be dropped when the
			// process ends.
			t.setDaemon(true);
			return t;
		}
	});

	private HttpUtils() { }

	/**
	 * Never returns null: a request that gets no HTTP answer has status -1 and no content. Error
	 * statuses keep the body the server sent with them.
	 * @param bUseCaches allow the connection to use a protocol-level cache
	 */
	public static HttpResponse GET(String url, boolean bUseCaches) {
		HttpResponse response = new HttpResponse();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setUseCaches(bUseCaches);

			int status = conn.getResponseCode();
			// For statuses of 400 and above, HttpURLConnection throws from getInputStream, so the
			// body is read from getErrorStream instead. That stream is null when the server sent
			// no body.
			InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			// A missing stream gives an empty array rather than null, so any received answer has
			// non-null content.
			response.content = (in != null) ? readAll(in) : new byte[0];
			response.status = status;
		} catch (IOException | RuntimeException e) {
			Log.w(LOG_TAG, "GET " + url + " failed: " + e);
			response.status = -1;
			response.content = null;
		} finally {
			// Runs on success and on failure, after the body has been read in full.
			if (conn != null) conn.disconnect();
		}

		return response;
	}

	/**
	 * Runs GET on a background thread and posts listener.onResult, always with a non-null
	 * response, on handler (the main thread when handler is null).
	 */
	public static void GETInBackground(final String url, final boolean bUseCaches, final ResultListener listener, Handler handler) {
		// The main looper is named explicitly, so this also works when called from a thread that
		// has no looper of its own.
		final Handler resultHandler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final HttpResponse response = GET(url, bUseCaches);
				// The listener runs on the handler's thread, never on the pool thread, and it is
				// called once per request.
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(response);
					}
				});
			}
		});
	}

	/**
	 * Requests url on the calling thread and drops the body.
	 * @return true for a 2xx or 3xx answer
	 */
	public static boolean PINGUrl(String url) {
		HttpResponse response = GET(url, false);
		// Status -1 is below 200, so a request that got no answer counts as false; for example,
		// 204 gives true and 404 gives false.
		return response.status >= 200 && response.status < 400;
	}

	public static void PINGUrlInBackground(final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The result is discarded; a failure shows only in the warning GET logs.
				PINGUrl(url);
			}
		});
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks and keeps the whole body in memory. The
	 * finally block closes the stream even when a read throws.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[8 * 1024];
			int len;
			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
