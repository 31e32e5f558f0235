/*
 * Feeds the station menu list. It works on its own copy of the stations list from
 * RadioactivePrefs, optionally moves the current station to the front, and draws each row with
 * that station's menu logo. onDataSetUpdated copies and sorts the list again before the superclass
 * handles the update. Row highlighting comes from SelectedItemListAdapter through
 * setSelectedViewIfNeeded.
 */
package sg.vallavio.views.controllers.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.Station;

public class MenuStationsListAdapter extends SelectedItemListAdapter {
	
	public static enum SortType
	{
		FOLLOW_CONFIG,
		CURRENT_STATION_FIRST
	}
	//==========================================================================
	static class ViewHolder extends SelectableViewHolder {
		  ImageView image;
		  public ViewHolder(View _view)
		    {
		    	super(_view);
		    }
		}
	/**
	 * Field initialisers run before the constructor body, so sortStationsList in the constructor
	 * already sees this copy; reordering it leaves the prefs list's order untouched.
	 */
	private final List<Station> menuItems = new ArrayList<Station>(RadioactivePrefs.shared().stationsList);
	public final SortType sortType;
	
	public MenuStationsListAdapter(RadioactiveActivity _mainActivity) {
		this(_mainActivity, null, null);
	}
	
	public MenuStationsListAdapter(RadioactiveActivity _mainActivity, SortType sortType) {
		this(_mainActivity, null, sortType);
	}
	
	public MenuStationsListAdapter(RadioactiveActivity _mainActivity, String _selectorResName) {
		this(_mainActivity, _selectorResName, null);
	}
	
	public MenuStationsListAdapter(RadioactiveActivity _mainActivity, String _selectorResName, SortType _sortType) {
		super(_mainActivity, _selectorResName);
		// A null sort type means FOLLOW_CONFIG, which keeps the configured order.
		this.sortType = (_sortType == null) ? SortType.FOLLOW_CONFIG : _sortType;
		sortStationsList();
	}

	
	//==========================================================================
	@Override
	public int getCount() {
		return menuItems.size();
	}
	//==========================================================================
	@Override
	public Object getItem(int pos) {
		return (pos >= 0 && pos < menuItems.size())
				? menuItems.get(pos)
				: null;
	}
	//==========================================================================
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row, and any position outside
		// menuItems, such as a footer, reports disabled.
		return false;
	}
	//==========================================================================
	@Override
	public boolean isEnabled(int position) {
		return (position >= 0 && position < menuItems.size());
	}
	//==========================================================================
	@Override
	public View getView(int position, View _convertView, ViewGroup parent) {

		View convertView = _convertView;
		final Station stationItem = menuItems.get(position);
		
		ViewHolder holder;
	    // A new row view gets one holder, stored in its tag; recycled views reuse that holder
	    // instead of searching for the image again.
	    if (convertView == null) {
	      LayoutInflater mInflater = 
	    		  LayoutInflater.from(mainActivity);
	      convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("menu_stations_item"), null);
	      // configure view holder
	      holder = new ViewHolder(convertView);
	      // get view
	      View imageView = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("menu__img"));
	      // If "menu__img" is missing or is not an ImageView, image stays null and the logo step
	      // is skipped.
	      if (imageView instanceof ImageView)
	    	  holder.image = (ImageView)imageView;
	      
	      convertView.setTag(holder);
	    } else {
	      holder = (ViewHolder) convertView.getTag();
	    }

	    // set station logo
	    if (holder.image != null)
	    {

	      	holder.image.setImageDrawable(mainActivity.themesManager.getImageDrawable(RadioactiveApp.getStationMenuLogoResFromStationId(stationItem.id)));
	      	holder.image.setVisibility(View.VISIBLE);
	    }

	    setSelectedViewIfNeeded(holder, position);

	    return convertView;
	}
	/**
	 * Like getItem, this returns null for out-of-range positions, so callers must check for null.
	 */
	public Station getSelectedItem(int pos) {
		return (pos >= 0 && pos < menuItems.size())
							? menuItems.get(pos)
							: null;
	}
	//==========================================================================
	protected void sortStationsList()
	{
		final RadioactivePrefs prefs = RadioactivePrefs.shared();
		
		switch (sortType) {
		case CURRENT_STATION_FIRST:
			{
				// Example: stations [A, B, C] with current B; B is removed and the current station
				// is put at index 0, giving [B, A, C]. If the current station is not in the list,
				// nothing is removed and it is still prepended, so the list grows by one.
				final Station currentStation = prefs.getStationOrDefault(null);
				if (currentStation != null)
				{
					for (Iterator<Station> it = menuItems.iterator(); it.hasNext(); ) {
						Station station = it.next();
						if (station.id.equals(currentStation.id))
						{
							it.remove();
							// Stops after the first id match, so only one entry is removed.
							break;
						}
					}
					menuItems.add(0, currentStation);
				}
			}
			break;
			
		case FOLLOW_CONFIG:
		default:
			// do nothing
			break;
		}
		
	}
	//==========================================================================
	@Override
	public void onDataSetUpdated() {
		
		final RadioactivePrefs prefs = RadioactivePrefs.shared();

		// Clearing first prevents duplicates, and sorting again is needed because a fresh copy is
		// back in config order.
		menuItems.clear();
		menuItems.addAll(prefs.stationsList);
		
		// sort
		sortStationsList();
		

		// Called last so the superclass works on the rebuilt and sorted list.
		super.onDataSetUpdated();
	}
}
