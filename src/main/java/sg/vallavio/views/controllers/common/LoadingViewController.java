/*
 * Controls a loading overlay whose progress circle can be hidden from the start; owners reach the
 * circle through getProgressLoadingCircle.
 */
package sg.vallavio.views.controllers.common;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveViewController;

/**
 * A loading overlay: its root holds the progress circle "loading__progress".
 */
public class LoadingViewController extends RadioactiveViewController {

	protected final View progress;

	public LoadingViewController(RadioactiveActivity _mainActivity, View _controllerView,
								 IRadioactiveViewListener _listener, boolean bShowProgress) {
		super("loading", _mainActivity, _controllerView, _listener);
		progress = findViewByName("loading__progress");
		// GONE rather than INVISIBLE, so a hidden circle takes no layout space.
		progress.setVisibility(bShowProgress ? View.VISIBLE : View.GONE);
	}

	public View getProgressLoadingCircle() {
		return progress;
	}

	/** Some owners only deflate (XPodcastsViewController), so the overlay hides itself. */
	@Override
	public void deflate() {
		super.deflate();
		// Applied after the base deflate, so this visibility is the last one set.
		setVisibility(View.GONE);
	}
}
