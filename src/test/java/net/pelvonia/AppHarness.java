/*
 * Does the host's side of every test: startBackend points the app's endpoints, HTTPS proxy, TLS
 * and Twitter settings at one static stub backend. bindService resets the shared audio status and
 * makes binding return a real service, and launch builds XMainActivity and waits for the config.
 * Tests call them in that order. The wait helpers drive Robolectric's main looper: waitFor in real
 * time without moving the clock, and waitTimed and idleFor by advancing the clock. Views are found
 * by resource name, and the Facebook and Twitter helpers play the user and the browser.
 */
package net.pelvonia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.StubBackend;
import com.facebook.login.LoginManager;
import sg.vallavio.api.RadioactiveMetaAPI;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.service.RadioactiveService;

/** Does the host's part: the stub backend, settings pointed at it, the bound service and the launched activity. */
public final class AppHarness {
	/**
	 * Static, so one stub serves every test in the run; tests reset its answers themselves.
	 */
	public static StubBackend backend;

	public final Application app = RuntimeEnvironment.getApplication();
	public RadioactiveService service;
	public ActivityController<XMainActivity> controller;
	public XMainActivity activity;

	public static void startBackend() throws Exception {
		// Started once. Later calls only reapply the settings below, which also puts back the
		// default media info provider after a test replaced it.
		if (backend == null) backend = StubBackend.start();
		String host = "127.0.0.1:" + backend.port();
		RadioactiveMetaAPI.API_ENDPOINT = host;
		RadioactivePrefs.CONFIG_ENDPOINT = host;
		RadioactivePrefs.CHARTS_ENDPOINT = host;
		// HTTPS requests go through the stub's tunnel port as a proxy, and the default socket
		// factory comes from the stub's TLS context, so HttpsURLConnection calls reach the stub.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(backend.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext().getSocketFactory());
		// Twitter's endpoints, read by twitter4j when it first configures itself.
		System.setProperty("twitter4j.restBaseURL", backend.base() + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", backend.base() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", backend.base() + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", backend.base() + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", backend.base() + "/oauth/authenticate");
		// Every media source reports a 600000 ms duration, so playback never ends by itself unless
		// the clock is moved that far.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	public AppHarness bindService() {
		// The audio status is a shared singleton that outlives each test, so it is reset before
		// the service is created.
		RadioactiveAudioStatus.shared.bPlaybackStarted = false;
		RadioactiveAudioStatus.shared.currentStation = null;
		RadioactiveAudioStatus.shared.currentMeta = null;
		service = Robolectric.setupService(RadioactiveService.class);
		ComponentName name = new ComponentName(app, RadioactiveService.class);
		// Makes binding to RadioactiveService hand back this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, RadioactiveService.class)));
		return this;
	}

	/** Launches XMainActivity and waits until the config has loaded. */
	public AppHarness launch() {
		controller = Robolectric.buildActivity(XMainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> RadioactivePrefs.shared().numConfigDownloads > 0);
		return this;
	}

	public static AppHarness start() throws Exception {
		startBackend();
		return new AppHarness().bindService().launch();
	}

	/** Runs the main looper (and lets background threads finish) until cond holds or 20 s pass. */
	public static boolean waitFor(BooleanSupplier cond) {
		// Deadline of 20 s of wall time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// idle runs only tasks due now and leaves the clock where it is; delayed posts need
			// waitTimed or idleFor.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			// The 10 ms sleep gives background threads time to post their results.
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return cond.getAsBoolean();
	}

	/**
	 * Waits until the companion-ad request of a song update made at or after since (the request's cb) has reached the
	 * stub, then lets its answer be handled. The request goes over TLS, so it can come later than the song.
	 */
	public static boolean companionAnswered(long since) throws InterruptedException {
		// The regex pulls the cb value out of a zone 6 path: "...zoneid=6&cb=1234&..." gives 1234,
		// which counts only when since is at most 1234.
		boolean asked = waitFor(() -> backend.requests().stream().anyMatch(r -> r.startsWith("/www/delivery/afr.php?zoneid=6&cb=")
				&& Long.parseLong(r.replaceAll(".*&cb=(\\d+).*", "$1")) >= since));
		// Leaves time for the answer to arrive over TLS before the looper handles it.
		Thread.sleep(200);
		waitFor(() -> true);
		return asked;
	}

	/** Like waitFor, but first moves the clock on 100 ms a step (30 s at most) for delayed posts. */
	public static boolean waitTimed(BooleanSupplier cond) {
		// Up to 300 steps of 100 ms, 30 s of clock, with 5 ms sleeps for background work. A
		// condition still false then gets waitFor's real-time wait, without moving the clock.
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			idleFor(100);
			try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
		}
		return cond.getAsBoolean() || waitFor(cond);
	}

	/** The URL a media player was given (Robolectric's DataSource keeps it private). */
	public static String url(DataSource ds) {
		try {
			// Reads the private field by reflection; any failure becomes an AssertionError, so the
			// calling test fails.
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public <T extends View> T view(String name) {
		// A name with no id resource resolves to 0, so the view is expected to be null.
		return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	public String text(String name) {
		TextView v = view(name);
		return v == null ? null : String.valueOf(v.getText());
	}

	public void click(String name) {
		view(name).performClick();
		// Runs the work the click queued before returning.
		waitFor(() -> true);
	}

	/** "Do it later" on the Facebook prompt. */
	public void cancelFacebook() {
		click("facebook_login__btn_cancel");
	}

	/** Logs in on the Facebook prompt; the host hands back the sign-in result with the profile (null: the user cancels). */
	public void loginFacebook(String profileJson) {
		click("facebook_login__btn_login");
		// Answers the sign-in activity started for a result: RESULT_OK with the profile extra, or
		// RESULT_CANCELED with empty data.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent data = new Intent();
		if (profileJson != null) data.putExtra(LoginManager.EXTRA_PROFILE, profileJson);
		shadowOf(activity).receiveResult(login, profileJson != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		waitFor(() -> true);
	}

	/** Plays the browser for Twitter's sign-in: opens the authorize page the app started and returns the callback URL it redirects to. */
	public String followTwitterSignIn() throws Exception {
		Intent[] opened = new Intent[1];
		// The one-element array lets the lambda hand back the intent. Started activities that are
		// not ACTION_VIEW are consumed and skipped.
		waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(opened[0].getAction()));
		HttpURLConnection page = (HttpURLConnection) new URL(opened[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header with the callback URL can be read.
		page.setInstanceFollowRedirects(false);
		page.getResponseCode();
		return page.getHeaderField("Location");
	}

	public boolean playing() {
		return RadioactiveAudioStatus.shared.bPlaybackStarted;
	}
}
