/*
 * Base controller for one screen area. It wraps a root view, looks up child views by resource name
 * through RadioactiveApp, and forwards clicks on registered views to its parent listener through
 * View__viewClicked. Subclasses override the empty hooks for theming, the back key and leaving the
 * stack. deflate removes the controller from the activity service's listeners. The aux__ helpers
 * fill title, artist and cover views from a Song, using the disk cache with a theme image as
 * fallback.
 */
package sg.vallavio.app.common;

import java.lang.ref.WeakReference;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import sg.vallavio.audio.Song;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;

/**
 * Base of every screen controller: a root view inside the activity and a parent listener.
 */
public class RadioactiveViewController implements IRadioactiveViewListener, View.OnClickListener,
												  RadioactiveServiceConnection.Listener {

	public final String controllerId;
	public final RadioactiveActivity mainActivity;
	public final View controllerView;
	/**
	 * Held weakly so a controller does not keep its parent alive; once the parent has been
	 * collected, clicks are dropped.
	 */
	protected final WeakReference<IRadioactiveViewListener> listener;

	public String displayTitle = null;
	/** When false, closing keeps the controller alive instead of deflating it. */
	public boolean bDeflateOnClose = true;

	/**
	 * Stores the arguments only. Subclasses call applyTheme once their own fields are set.
	 */
	public RadioactiveViewController(String _controllerId, RadioactiveActivity _mainActivity, View _controllerView,
									 IRadioactiveViewListener _listener) {
		controllerId = _controllerId;
		mainActivity = _mainActivity;
		controllerView = _controllerView;
		listener = new WeakReference<IRadioactiveViewListener>(_listener);
	}

	// ================================================================================
	// Views
	// ================================================================================

	public View findViewById(int id) {
		return controllerView.findViewById(id);
	}

	protected View findViewByName(String name) {
		// An unknown name resolves to id 0. The typed helpers below throw ClassCastException if
		// the named view is of a different type.
		return findViewById(RadioactiveApp.shared.getViewIdForName(name));
	}

	protected ImageButton findImageButtonByName(String name) {
		return (ImageButton) findViewByName(name);
	}

	protected ImageView findImageViewByName(String name) {
		return (ImageView) findViewByName(name);
	}

	protected TextView findTextViewByName(String name) {
		return (TextView) findViewByName(name);
	}

	/** The TextView named name, else the one named alternateName. */
	protected TextView findTextViewByName(String name, String alternateName) {
		TextView v = findTextViewByName(name);
		// Lets one controller work with layouts that name the same text field differently.
		return v != null ? v : findTextViewByName(alternateName);
	}

	protected WebView findWebViewByName(String name) {
		return (WebView) findViewByName(name);
	}

	protected void setOnClickListener(View... views) {
		for (View v : views) {
			// Nulls are skipped, so optional views missing from a layout need no checks by the
			// caller.
			if (v != null) v.setOnClickListener(this);
		}
	}

	/**
	 * Shows the image in the view with that id; with bClickable, its clicks reach the parent
	 * through View__viewClicked.
	 */
	public void initCustomViewWithImage(int viewId, Drawable image, boolean bClickable) {
		// The view must exist in controllerView and must be an ImageView.
		ImageView v = (ImageView) findViewById(viewId);
		v.setImageDrawable(image);
		v.setVisibility(View.VISIBLE);
		if (bClickable) v.setOnClickListener(this);
	}

	/**
	 * Empty hook for subclasses; the constructor comment says when they call it.
	 */
	public void applyTheme() {
	}

	public void setVisibility(int visibility) {
		controllerView.setVisibility(visibility);
	}

	public int getVisibility() {
		return controllerView.getVisibility();
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable drawable) {
		controllerView.setBackgroundDrawable(drawable);
	}

	/** Stops the service callbacks. The owner detaches controllerView. */
	public void deflate() {
		// Requires mainActivity.service to be non-null.
		mainActivity.service.unregisterListener(this);
	}

	public void showToast(CharSequence text) {
		Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT).show();
	}

	/** @return true when the controller handled the back key */
	public boolean onBackButtonPressed() {
		return false;
	}

	/** Called when the controller leaves the stack, to stop video it started. */
	public void stopSpecialVideoMediaPlaybackOnPop() {
	}

	/** Called when the controller leaves the stack, to stop audio it started. */
	public void stopSpecialAudioMediaPlaybackOnPop() {
	}

	/** The list's adapter (unwrapped from a header/footer wrapper) if it is a cls, else null. */
	public static <T> T getListAdapter(AdapterView<?> list, Class<T> cls) {
		if (list == null) return null;
		Adapter adapter = list.getAdapter();
		// ListView wraps its adapter once headers or footers are added, so one level is unwrapped
		// here.
		if (adapter instanceof WrapperListAdapter)
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		// For example, asking for an ArrayAdapter when the list holds a CursorAdapter returns null
		// rather than throwing.
		return cls.isInstance(adapter) ? cls.cast(adapter) : null;
	}

	// ================================================================================
	// Song display
	// ================================================================================

	/** The song's cached cover, else the theme's "common__nocover". */
	protected void aux__displayMetaCover(Song song, ImageView cover) {
		Drawable drawable = null;
		if (song != null && !StringUtils.IsNullOrEmpty(song.cover_url))
			drawable = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(song.cover_url), true);
		if (drawable == null)
			drawable = mainActivity.themesManager.getImageDrawable("common__nocover");
		cover.setImageDrawable(drawable);
	}

	protected void aux__onMetaUpdated(Song song, ImageView cover, TextView title, TextView artist) {
		// A null song or a null field becomes an empty string, so text from the previous song is
		// cleared.
		title.setText(song != null && song.title != null ? song.title : "");
		artist.setText(song != null && song.artist != null ? song.artist : "");
		aux__displayMetaCover(song, cover);
	}

	@Override
	public void onClick(View v) {
		// The parent may already have been collected, in which case the click is ignored.
		IRadioactiveViewListener parent = listener.get();
		if (parent != null) parent.View__viewClicked(this, v);
	}
}
