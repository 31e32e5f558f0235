/*
 * Base for list adapters that highlight one row. Subclasses call setSelectedViewIfNeeded from
 * getView; the row at selectedPosition gets the themed selector and every other row has its
 * background cleared.
 */
package sg.vallavio.views.controllers.common;

import android.widget.BaseAdapter;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.utils.StringUtils;

/**
 * A list adapter that marks one row (the selected position) with the theme image selectorResName.
 */
public abstract class SelectedItemListAdapter extends BaseAdapter {

	protected final RadioactiveActivity mainActivity;
	/** Theme image key for the selected row; null means rows are never marked. */
	protected final String selectorResName;
	/**
	 * -1 matches no position, so no row is marked until a subclass sets it.
	 */
	protected int selectedPosition = -1;

	public SelectedItemListAdapter(RadioactiveActivity _mainActivity, String _selectorResName) {
		this.mainActivity = _mainActivity;
		this.selectorResName = _selectorResName;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void onDataSetUpdated() {
		notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	protected void setSelectedViewIfNeeded(SelectableViewHolder holder, int position) {
		// An empty name counts as null, so backgrounds are then left untouched.
		if (StringUtils.IsNullOrEmpty(selectorResName)) return;
		// Other rows get a null background, which also clears a selector left on a recycled row.
		holder.view.setBackgroundDrawable(position == selectedPosition
				? mainActivity.themesManager.getImageDrawable(selectorResName) : null);
	}
}
