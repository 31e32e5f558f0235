/*
 * Holds a row's root view, which getView returns and whose background shows the selection.
 */
package sg.vallavio.views.controllers.common;

import android.view.View;

/**
 * Row holder of a SelectedItemListAdapter; the row view takes the selector background.
 */
public class SelectableViewHolder {

	public final View view;

	public SelectableViewHolder(View _view) {
		this.view = _view;
	}
}
