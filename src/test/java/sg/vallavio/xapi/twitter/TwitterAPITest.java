/*
 * Checks TwitterAPI against the harness backend's Twitter sign-in and API. api() builds a new
 * client on the app's keys, with a listener that appends one word per event to heard.
 * signInAndPost starts a post, follows the harness's browser step to the app callback, hands that
 * URI back to the client and waits for the first event. Tokens live in RadioactivePrefs, so a
 * later client reuses or loses whatever an earlier one stored.
 */
package sg.vallavio.xapi.twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pelvonia.AppHarness;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import twitter4j.QueryResult;

@RunWith(RobolectricTestRunner.class)
public class TwitterAPITest {
	/**
	 * Shared by every client that api() builds in one test, so one clear resets what all of them
	 * report.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private AppHarness h;

	@Before
	public void setUp() throws Exception {
		h = AppHarness.start();
	}

	private TwitterAPI api() {
		RadioactiveApp app = RadioactiveApp.shared;
		return new TwitterAPI(app.getTwitterAPISecret(), app.getTwitterAPIKey(), app.getTwitterCallbackUrl(), h.activity, new TwitterAPI.Listener() {
			public void Twitter__statusUpdated(TwitterAPI a) { heard.add("updated"); }
			public void Twitter__errorConnection(TwitterAPI a) { heard.add("connection"); }
			public void Twitter__errorAuthentication(TwitterAPI a) { heard.add("authentication"); }
		}, h.activity.mHandler);
	}

	/** Posts through the sign-in: the browser's callback (its verifier replaced when given) goes back to the API. */
	private void signInAndPost(TwitterAPI api, String status, String verifier) throws Exception {
		api.updateStatusViaOAuth(status);
		String callback = h.followTwitterSignIn();
		// The regex runs to the end of the URI, which the backend's redirect ends with the
		// verifier. So ...&oauth_verifier=verifier1002 becomes ...&oauth_verifier=wrong.
		api.onOAuthUpdated(Uri.parse(verifier == null ? callback : callback.replaceAll("oauth_verifier=.*", "oauth_verifier=" + verifier)));
		// Waits only for the first event, and the caller checks which one it was.
		assertTrue(AppHarness.waitFor(() -> !heard.isEmpty()));
	}

	@Test
	public void storedTokensPostAtOnce() throws Exception {
		signInAndPost(api(), "Listening to Morning Light", null);
		heard.clear();
		api().updateStatusViaOAuth("Listening to City Lines");
		assertTrue(AppHarness.waitFor(() -> !heard.isEmpty()));
		assertEquals(List.of("updated"), heard);
		// No activity was started, so the second post used the stored tokens without another
		// sign-in.
		assertNull(shadowOf(h.activity).getNextStartedActivity());
		assertTrue(AppHarness.backend.statuses().containsAll(List.of("Listening to Morning Light", "Listening to City Lines")));
	}

	@Test
	public void aWrongVerifierOrAStrangeTokenEndsInAuthenticationErrorWithTokensCleared() throws Exception {
		RadioactivePrefs prefs = RadioactivePrefs.shared();
		signInAndPost(api(), "Listening to Gen1 FM", "wrong");
		assertEquals(List.of("authentication"), heard);
		// The backend refuses an unknown verifier with 401. The stored key is then the empty
		// string, not the null default.
		assertEquals("", prefs.getPrefsString(TwitterAPI.kPrefsTwitter_userKey, null));
		heard.clear();
		// The backend never issued these tokens, so its status endpoint answers 401 for them too.
		prefs.setPrefsString(TwitterAPI.kPrefsTwitter_userKey, "user-key");
		prefs.setPrefsString(TwitterAPI.kPrefsTwitter_userSecret, "user-secret");
		api().updateStatusViaOAuth("Listening to Gen1 FM");
		assertTrue(AppHarness.waitFor(() -> !heard.isEmpty()));
		assertEquals(List.of("authentication"), heard);
		assertEquals("", prefs.getPrefsString(TwitterAPI.kPrefsTwitter_userKey, null));
		assertEquals("", prefs.getPrefsString(TwitterAPI.kPrefsTwitter_userSecret, null));
		assertFalse(AppHarness.backend.statuses().contains("Listening to Gen1 FM"));
	}

	@Test
	public void refusedTokensAreDroppedAndTheSameClientSignsInAgain() throws Exception {
		TwitterAPI api = api();
		signInAndPost(api, "Listening to Morning Light", null);
		RadioactivePrefs.shared().setPrefsString(TwitterAPI.kPrefsTwitter_userKey, "user-key");
		RadioactivePrefs.shared().setPrefsString(TwitterAPI.kPrefsTwitter_userSecret, "user-secret");
		heard.clear();
		api.updateStatusViaOAuth("Listening to Harbour Song");
		// Only waits here. Clearing the refused tokens is what lets the same client sign in again
		// below.
		assertTrue(AppHarness.waitFor(() -> !heard.isEmpty()));
		heard.clear();
		signInAndPost(api, "Listening to Harbour Song", null);
		assertEquals(List.of("updated"), heard);
		assertTrue(AppHarness.backend.statuses().contains("Listening to Harbour Song"));
	}

	@Test
	public void aLostConnectionIsReportedAndKeepsTheTokens() throws Exception {
		TwitterAPI api = api();
		signInAndPost(api, "Listening to Morning Light", null);
		String key = RadioactivePrefs.shared().getPrefsString(TwitterAPI.kPrefsTwitter_userKey, null);
		heard.clear();
		int closed;
		// The port was free a moment ago and is now closed, so the proxy set below refuses every
		// connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed)));
		try {
			api.updateStatusViaOAuth("Listening to City Lines");
			// Waits for the post's error before searching, so the two events arrive in a known
			// order.
			assertTrue(AppHarness.waitFor(() -> heard.size() == 1));
			api.searchTwitterViaOAuth("Morning", (a, result) -> heard.add("found"));
			assertTrue(AppHarness.waitFor(() -> heard.size() == 2));
		} finally {
			// Restored in finally, so a failed assertion does not leave later tests on the dead
			// proxy.
			ProxySelector.setDefault(saved);
		}
		assertEquals(List.of("connection", "connection"), heard);
		// A connection error keeps the stored key, unlike the authentication errors above.
		assertEquals(key, RadioactivePrefs.shared().getPrefsString(TwitterAPI.kPrefsTwitter_userKey, null));
	}

	@Test
	public void aSearchFindsAPostedStatus() throws Exception {
		TwitterAPI api = api();
		signInAndPost(api, "Listening to Northbound on Gen1 FM", null);
		List<QueryResult> results = Collections.synchronizedList(new ArrayList<QueryResult>());
		api.searchTwitterViaOAuth("Northbound", (a, result) -> results.add(result));
		assertTrue(AppHarness.waitFor(() -> !results.isEmpty()));
		assertEquals("Listening to Northbound on Gen1 FM", results.get(0).getTweets().get(0).getText());
	}
}
