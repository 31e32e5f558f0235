/*
 * Fills the station selector with one list item per station, each carrying a themed button image
 * looked up by the station's id, and clears whatever the parent constructor left in stationItems
 * first.
 */
package views.station;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.audio.Station;
import sg.vallavio.views.controllers.stationselector.StationsListItem;
import sg.vallavio.views.controllers.stationselector.StationsSelectorViewController;
import sg.vallavio.views.controllers.title.TitleBar;

public class StationsViewController extends StationsSelectorViewController {

    public StationsViewController(RadioactiveActivity activity, View _controllerView,
                                  IRadioactiveViewListener _listener, TitleBar _title,
                                  List<Station> _stations) {
        super(activity,  _controllerView, _listener, _title,
                _stations);

        // Cleared so the list holds only the entries built below, one per station, in the order of
        // _stations.
        this.stationItems.clear();

        // Rebuild the items with a themed button image for each station
        for (Station station : _stations) {
            // The lookup key joins a fixed prefix with the station id, so a station with id 5 asks
            // for "station__btn_5".
            Drawable stationImage = mainActivity.themesManager.getButtonDrawable("station__btn_" + station.id);
            this.stationItems.add(new StationsListItem(station, stationImage, null, true));
        }
    }
}
