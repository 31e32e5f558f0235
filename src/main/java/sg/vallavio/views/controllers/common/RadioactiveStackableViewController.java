/*
 * Navigates between screens as a stack inside one container view. push hides the current top and
 * attaches the new controller's view; pop closes the top and shows the entry beneath it. Closing
 * stops the controller's video and audio, detaches its view and deflates it when bDeflateOnClose
 * is set. controllerView must be a ViewGroup.
 */
package sg.vallavio.views.controllers.common;

import java.util.Stack;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveViewController;

/**
 * Hosts a stack of controllers in its view (a ViewGroup); only the top one is visible.
 */
public class RadioactiveStackableViewController extends RadioactiveViewController {

	/**
	 * The top entry is the visible controller; while an entry is stacked, its view is a child of
	 * controllerView.
	 */
	public final Stack<RadioactiveStackedViewControllerInfo> stack = new Stack<RadioactiveStackedViewControllerInfo>();

	public RadioactiveStackableViewController(RadioactiveActivity _mainActivity, View _controllerView,
											  IRadioactiveViewListener _listener) {
		super("stack", _mainActivity, _controllerView, _listener);
	}

	public void openNewStack(RadioactiveStackedViewControllerInfo info) {
		// Every current entry is closed, top first, before the new root is pushed.
		clearStack();
		push(info);
	}

	public void push(RadioactiveStackedViewControllerInfo info) {
		// The previous top is only hidden, not detached, so pop can show it again as it was.
		if (!stack.isEmpty()) stack.peek().viewController.setVisibility(View.GONE);

		final View view = info.viewController.controllerView;
		// Kept controllers (bDeflateOnClose false) come back with the view they had.
		detachView(view);
		((ViewGroup) controllerView).addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A kept controller that clearStack closed while it was covered still has GONE visibility,
		// so the view is made visible explicitly.
		view.setVisibility(View.VISIBLE);
		// Pushed only after the view is attached, so getTopController returns a controller whose
		// view is already in the container.
		stack.push(info);
	}

	/** @return the popped entry, or null when the stack is empty */
	public RadioactiveStackedViewControllerInfo pop() {
		if (stack.isEmpty()) return null;

		final RadioactiveStackedViewControllerInfo info = stack.pop();
		close(info);
		// Shows the entry beneath, which push had set to GONE.
		if (!stack.isEmpty()) stack.peek().viewController.setVisibility(View.VISIBLE);
		return info;
	}

	/** @return the popped controller, or null when the stack is empty */
	public RadioactiveViewController popController() {
		final RadioactiveStackedViewControllerInfo info = pop();
		return (info != null) ? info.viewController : null;
	}

	public void clearStack() {
		while (!stack.isEmpty()) close(stack.pop());
	}

	public RadioactiveViewController getTopController() {
		return stack.isEmpty() ? null : stack.peek().viewController;
	}

	private void close(RadioactiveStackedViewControllerInfo info) {
		final RadioactiveViewController controller = info.viewController;
		// Playback stops before the view leaves the container.
		controller.stopSpecialVideoMediaPlaybackOnPop();
		controller.stopSpecialAudioMediaPlaybackOnPop();
		detachView(controller.controllerView);
		// Controllers with bDeflateOnClose false keep their view and can be pushed again later.
		if (controller.bDeflateOnClose) controller.deflate();
	}

	private static void detachView(View view) {
		final ViewParent parent = view.getParent();
		// A view with no parent is left alone, so detaching twice does nothing the second time.
		if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
	}

	@Override
	public void stopSpecialVideoMediaPlaybackOnPop() {
		// Forwards to every stacked controller, including the hidden ones below the top.
		for (RadioactiveStackedViewControllerInfo info : stack)
			info.viewController.stopSpecialVideoMediaPlaybackOnPop();
	}

	/** Also stops a podcast started by any stacked controller (RadioactiveActivity plays it). */
	@Override
	public void stopSpecialAudioMediaPlaybackOnPop() {
		for (RadioactiveStackedViewControllerInfo info : stack)
			info.viewController.stopSpecialAudioMediaPlaybackOnPop();
		mainActivity.stopSpecialAudioPlayback();
	}
}
