/*
 * A WebViewClient that hands http and https links to IntentSupport with the activity and reports
 * them as handled, so the WebView stays on the ad. It returns false for any other scheme, which
 * lets the WebView load that link itself.
 */
package sg.vallavio.adswizz;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.utils.IntentSupport;

/** Opens http(s) links clicked in the ad WebView in the browser instead of inside the ad. */
public class AdswizzViewWebClient extends WebViewClient {

	private final RadioactiveActivity activity;

	public AdswizzViewWebClient(RadioactiveActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) return false;
		IntentSupport.launchActivityFromUrl(url, this.activity);
		return true;
	}
}
