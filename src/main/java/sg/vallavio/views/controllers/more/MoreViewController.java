/*
 * Sets up the "more" screen through TitleViewController alone. Beyond the base class it keeps no
 * state: the station and the config object it is given are not stored.
 */
package sg.vallavio.views.controllers.more;

import org.json.JSONObject;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.audio.Station;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * The "More" screen. Its promotions button ("more__btn_promotions") is set up by the owner through
 * initCustomViewWithImage, and its clicks reach the owner through View__viewClicked. The station
 * and the config's "more" object are not shown.
 */
public class MoreViewController extends TitleViewController {

	public MoreViewController(RadioactiveActivity _mainActivity, View _controllerView, IRadioactiveViewListener _listener,
							  TitleBar _title, Station _station, JSONObject _more) {
		super("more", _mainActivity, _controllerView, _listener, _title);
	}
}
