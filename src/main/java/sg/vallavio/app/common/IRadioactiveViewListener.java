/*
 * Callbacks from view controllers to their owner. Both default to doing nothing, so an implementer
 * overrides only the ones it needs.
 */
package sg.vallavio.app.common;

import android.view.View;

public interface IRadioactiveViewListener {

	default void View__closeChild(RadioactiveViewController child) {}

	default void View__viewClicked(RadioactiveViewController controller, View v) {}
}
