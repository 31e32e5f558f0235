/*
 * Adapts a ChartItemsContainer to a list view. Row holders are reused through the row's tag, and
 * the owner's delegate creates and themes them; selection marking is inherited but switched off.
 */
package sg.vallavio.views.controllers.chart;

import android.view.View;
import android.view.ViewGroup;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.config.ChartItem;
import sg.vallavio.config.ChartItemsContainer;
import sg.vallavio.views.controllers.common.SelectedItemListAdapter;

/**
 * The rows of a chart; the delegate creates and themes the row holders.
 */
public class ChartListAdapter extends SelectedItemListAdapter {

	public interface Delegate {
		ChartItemViewHolder ChartList__createItemViewHolder();
		void ChartList__applyTheme(ChartItemViewHolder viewHolder);
	}

	public final ChartItemsContainer items;
	protected final Delegate delegate;

	public ChartListAdapter(RadioactiveActivity _mainActivity, ChartItemsContainer _items, Delegate _delegate) {
		// The selector name is null, so setSelectedViewIfNeeded never marks a row.
		super(_mainActivity, null);
		this.items = _items;
		this.delegate = _delegate;
	}

	@Override
	public int getCount() {
		return items.itemsList.size();
	}

	@Override
	public Object getItem(int pos) {
		return getSelectedItem(pos);
	}

	/** Null outside the items (the list's footer row has pos == getCount()). */
	public ChartItem getSelectedItem(int pos) {
		return (pos < items.itemsList.size()) ? (ChartItem) items.itemsList.get(pos) : null;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Recycled rows carry their holder as the tag. The delegate themes only newly created
		// holders, so recycled rows keep the theme they were created with.
		ChartItemViewHolder holder = (convertView != null) ? (ChartItemViewHolder) convertView.getTag() : null;
		if (holder == null) {
			holder = delegate.ChartList__createItemViewHolder();
			delegate.ChartList__applyTheme(holder);
		}
		// bind reads item.song, so pos must be below getCount() when rows are drawn here.
		holder.bind(getSelectedItem(pos));
		setSelectedViewIfNeeded(holder, pos);
		return holder.view;
	}
}
