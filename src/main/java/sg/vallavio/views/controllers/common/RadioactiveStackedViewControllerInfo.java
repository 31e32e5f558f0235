/*
 * Wraps the controller of one stack entry; the reference is final, so an entry always names the
 * same controller.
 */
package sg.vallavio.views.controllers.common;

import sg.vallavio.app.common.RadioactiveViewController;

/**
 * One entry of the RadioactiveStackableViewController's stack.
 */
public class RadioactiveStackedViewControllerInfo {

	public final RadioactiveViewController viewController;

	public RadioactiveStackedViewControllerInfo(RadioactiveViewController _viewController) {
		this.viewController = _viewController;
	}
}
