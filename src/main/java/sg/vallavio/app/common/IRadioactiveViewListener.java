package sg.vallavio.app.common;

import android.view.View;

public interface IRadioactiveViewListener {

	void View__closeChild(RadioactiveViewController child);

	void View__viewClicked(RadioactiveViewController controller, View v);
}
