/*
 * Abstract base for an ad slot that rotates through ads. It holds the slot state its subclasses
 * read and write (uid, station, categories, current ad) and a listener list. Subclasses, when run,
 * notify that list through the copy that getListeners returns.
 */
package sg.vallavio.ads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of an ad slot that shows one ad after the other. Subclasses implement run() (fetch and show
 * the next ad) and reInit(String) (switch station and restart).
 */
public abstract class AdsRotator implements Runnable {

	public interface IAdsListener {
		// adView is the ImageView or VideoView showing the ad, or null for audio.
		void ad__changed(Ad ad, View adView);
		void ad__clicked(Ad ad);
	}

	// Slot key for the activity's completion callbacks and audio playback.
	protected String uid;
	// Whether a click also runs the activity's default ad action.
	protected boolean doClick;
	protected String station;
	// AdsManager keys the ads are taken from.
	protected String[] adCategories;
	// The ad on show, null while waiting.
	protected Ad mAd;

	/**
	 * Touched only inside the synchronized methods, so it is guarded by this rotator's lock.
	 */
	private final ArrayList<IAdsListener> listeners = new ArrayList<IAdsListener>();

	public abstract void reInit(String station);

	public synchronized void addListener(IAdsListener listener) {
		// contains compares with equals, so adding the same listener twice leaves a single entry
		// and it is called once.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/** A copy, so listeners may add or remove themselves while being called. */
	public synchronized List<IAdsListener> getListeners() {
		return new ArrayList<IAdsListener>(this.listeners);
	}
}
