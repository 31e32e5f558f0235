package sg.vallavio.xapi.twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.pelvonia.AppHarness;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import twitter4j.HttpClientConfiguration;
import twitter4j.auth.RequestToken;

@RunWith(RobolectricTestRunner.class)
public class TwitterAPITest {
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private AppHarness h;
	private TwitterAPI api;

	@Before
	public void setUp() throws Exception {
		h = AppHarness.start();
		RadioactiveApp app = RadioactiveApp.shared;
		api = new TwitterAPI(app.getTwitterAPISecret(), app.getTwitterAPIKey(), app.getTwitterCallbackUrl(), h.activity, new TwitterAPI.Listener() {
			public void Twitter__statusUpdated(TwitterAPI a) { heard.add("updated"); }
			public void Twitter__errorConnection(TwitterAPI a) { heard.add("connection"); }
			public void Twitter__errorAuthentication(TwitterAPI a) { heard.add("authentication"); }
		}, h.activity.mHandler);
		HttpClientConfiguration http = api.twitter.getConfiguration().getHttpClientConfiguration();
		assertEquals("127.0.0.1", http.getHttpProxyHost());
		assertEquals(AppHarness.backend.port(), http.getHttpProxyPort());
	}

	@Test
	public void storedTokensRunTheUpdateAndAFailureClearsThem() throws Exception {
		RadioactivePrefs prefs = RadioactivePrefs.shared();
		prefs.setPrefsString(TwitterAPI.kPrefsTwitter_userKey, "user-key");
		prefs.setPrefsString(TwitterAPI.kPrefsTwitter_userSecret, "user-secret");
		api.updateStatusViaOAuth("Listening to Gen1 FM");
		assertTrue(AppHarness.waitFor(() -> !heard.isEmpty()));
		assertEquals(List.of("authentication"), heard);
		assertEquals("user-key", api.twitter.getOAuthAccessToken().getToken());
		assertEquals("user-secret", api.twitter.getOAuthAccessToken().getTokenSecret());
		assertEquals("", prefs.getPrefsString(TwitterAPI.kPrefsTwitter_userKey, null));
		assertEquals("", prefs.getPrefsString(TwitterAPI.kPrefsTwitter_userSecret, null));
	}

	@Test
	public void withoutTokensTheOAuthRequestFailsAndIsReported() {
		api.updateStatusViaOAuth("Listening to Gen1 FM");
		assertTrue(AppHarness.waitFor(() -> !heard.isEmpty()));
		assertEquals(List.of("authentication"), heard);
		assertNull(api.requestToken);
		Intent started;
		while ((started = shadowOf(h.activity).getNextStartedActivity()) != null) assertNotEquals(Intent.ACTION_VIEW, started.getAction());
	}

	@Test
	public void signInCallbackReachesTheSharersTwitterApi() {
		h.activity.contentSharer.twitterAPI.requestToken = new RequestToken("request", "request-secret");
		h.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(RadioactiveApp.shared.getTwitterCallbackUrl() + "?oauth_verifier=v1")));
		assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast(h.activity.themesManager.getText("share_msg_authError"))));
	}
}
