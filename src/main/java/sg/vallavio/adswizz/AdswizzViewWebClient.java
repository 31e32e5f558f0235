package sg.vallavio.adswizz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;

/** Opens links clicked in the ad WebView in the browser instead of inside the ad. */
public class AdswizzViewWebClient extends WebViewClient {

	private final RadioactiveActivity activity;

	public AdswizzViewWebClient(RadioactiveActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return openExternally(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return openExternally(request != null && request.getUrl() != null ? request.getUrl().toString() : null);
	}

	/** @return true for an http(s) link, which never loads in the WebView itself */
	private boolean openExternally(String url) {
		if (url == null) return false;
		String lower = url.toLowerCase(Locale.ROOT);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false;

		if (this.activity != null) {
			try {
				this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Log.w(RadioactiveApp.LOG_TAG, "No app opens " + url);
			}
		}
		return true;
	}
}
