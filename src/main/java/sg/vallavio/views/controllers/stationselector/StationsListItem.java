/*
 * Holds what one selector row needs: the station, its logo drawable and whether it is enabled; the
 * selector's row view draws only image.
 */
package sg.vallavio.views.controllers.stationselector;

import android.graphics.drawable.Drawable;

import sg.vallavio.audio.Station;

/**
 * One row of the stations selector.
 */
public class StationsListItem {

	public final Station station;
	public final Drawable image;
	/** Not shown: the selector marks no current station. */
	public final Drawable imageSelected;
	public final boolean bEnabled;

	public StationsListItem(Station _station, Drawable _image, Drawable _imageSelected, boolean _bEnabled) {
		this.station = _station;
		this.image = _image;
		this.imageSelected = _imageSelected;
		this.bEnabled = _bEnabled;
	}
}
