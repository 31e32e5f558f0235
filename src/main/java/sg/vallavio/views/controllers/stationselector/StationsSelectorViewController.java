/*
 * Lists the given stations as logo rows and reports the tapped station's id to the listener, which
 * must implement StationsListener. Items are built once at construction, each with the themed menu
 * logo for its station id, and the adapter reads that same list.
 */
package sg.vallavio.views.controllers.stationselector;

import java.util.ArrayList;
import java.util.List;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.Station;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * Lists stations ("stations__list"); a click reports the station to a StationsListener parent.
 */
public class StationsSelectorViewController extends TitleViewController {

	public interface StationsListener {
		void Stations__onStationSelected(String stationId);
	}

	/** The adapter reads this list directly, so subclasses may refill it after construction. */
	protected final List<StationsListItem> stationItems = new ArrayList<StationsListItem>();

	protected final ListView list_stations;

	public StationsSelectorViewController(RadioactiveActivity _mainActivity, View _controllerView,
										  IRadioactiveViewListener _listener, TitleBar _title, List<Station> _stations) {
		super("stations", _mainActivity, _controllerView, _listener, _title);

		// Logos are fetched once here, so a later theme change does not replace them.
		for (Station station : _stations) {
			stationItems.add(new StationsListItem(station, mainActivity.themesManager.getImageDrawable(
					RadioactiveApp.getStationMenuLogoResFromStationId(station.id)), null, true));
		}

		list_stations = (ListView) findViewByName("stations__list");
		list_stations.setAdapter(new StationsListAdapter());
		// pos indexes stationItems directly. The object listener.get() returns must implement
		// StationsListener, or the cast throws ClassCastException.
		list_stations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				((StationsListener) listener.get()).Stations__onStationSelected(stationItems.get(pos).station.id);
			}
		});
	}

	private class StationsListAdapter extends ArrayAdapter<StationsListItem> {

		StationsListAdapter() {
			// Resource id 0 because getView inflates its own rows. ArrayAdapter uses stationItems
			// without copying it, so refilled items show after notifyDataSetChanged.
			super(mainActivity, 0, stationItems);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row = convertView;
			// Inflated against the parent but not attached, so the row gets the list's layout
			// parameters.
			if (row == null)
				row = LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("stations_list_item"), parent, false);

			((ImageView) row.findViewById(RadioactiveApp.shared.getViewIdForName("station__img"))).setImageDrawable(getItem(pos).image);
			return row;
		}
	}
}
