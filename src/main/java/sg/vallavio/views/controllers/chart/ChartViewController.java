/*
 * Shows one station's chart as a list. The constructor inflates the "chart" layout and wires a
 * click handler that passes the picked ChartItem to the listener when that listener implements
 * Listener. It also registers with the service and posts a first load that does not force a
 * reload. updateCharts asks RadioactivePrefs for the charts and hands the result to loadCharts.
 * loadCharts queues the cover downloads, records their URLs and installs a fresh ChartListAdapter,
 * or shows the empty label instead. When a recorded URL finishes downloading without error, the
 * list redraws so rows can use the cached cover, and the adapter calls back here to build and
 * theme its row holders.
 */
package sg.vallavio.views.controllers.chart;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;

import sg.vallavio.api.RadioactiveAPIResponse;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.Station;
import sg.vallavio.config.ChartItem;
import sg.vallavio.config.ChartItemsContainer;
import sg.vallavio.config.ConfigItem;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class ChartViewController extends TitleViewController implements ChartListAdapter.Delegate  {

	public interface Listener 
	extends IRadioactiveViewListener {

		 public void ChartView__onItemSelected(Station station, ChartItem chartItem, 
				 								ChartItemsContainer chartItems, ChartViewController controller);
	}
	
	public final Station station;

	public final ListView list_chartItem;
	public final TextView lbl_empty;
	protected Drawable defaultThumbnail = null;
	final public LayoutInflater mInflater;
	//==========================================================================
	public ChartViewController(RadioactiveActivity _mainActivity, IRadioactiveViewListener _listener,
								Station _station, TitleBar _title) {
		super("chart", _mainActivity, LayoutInflater.from(_mainActivity)
					.inflate(RadioactiveApp.shared.getLayoutIdForName("chart"), null), _listener, _title);
		
		station = _station;
		mInflater = LayoutInflater.from(mainActivity);	
		img_bg = findImageViewByName("chart__img__bg");
		list_chartItem = (ListView)findViewByName("chart_items");
		// The footer is added before loadCharts ever sets an adapter, because older Android
		// versions reject addFooterView after setAdapter.
		list_chartItem.addFooterView(mainActivity.createListFooterView());
		if (listener != null)
		{
			list_chartItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					
					// The adapter is read from the list at click time, so it is whichever one the
					// latest loadCharts installed.
					ChartListAdapter adapter = RadioactiveViewController.getListAdapter(list_chartItem,ChartListAdapter.class);
					ChartItem item = adapter.getSelectedItem(pos);
					// Item may be null; it is skipped here, so a click that yields no item does
					// nothing.
					if (item != null && listener != null)
					{
						// The listener reference can return null from get(), and a listener that
						// does not implement Listener simply ignores the click.
						final IRadioactiveViewListener m_listener = listener.get();
						if (m_listener != null && (m_listener instanceof Listener))
						{
							((Listener)m_listener).ChartView__onItemSelected(station, item, adapter.items, ChartViewController.this);
						}
					}
				}
			});
		}
		
		lbl_empty = findTextViewByName("chart_list_lbl_empty", "chart__lbl_empty");
		mainActivity.themesManager.themeTextLabel(lbl_empty, "chart_list_lbl_empty");
		
		mainActivity.service.registerListener(this);
		
		// Posting to the handler runs the first load after the constructor has returned and the
		// views are wired.
		mainActivity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateCharts(false);
			}
		});
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		ThemesManager themesManager = mainActivity.themesManager;
		// Row holders are themed with this drawable in ChartList__applyTheme; it stays null until
		// applyTheme has run.
		defaultThumbnail = themesManager.getImageDrawable("common__nocover");
		
		// lastly
		Drawable selector = themesManager.getImageDrawable("chart__selector");
		if (selector != null)
			list_chartItem.setSelector(selector);
	}

	//==========================================================================
	public void updateCharts(boolean bForceReload)
	{
		RadioactivePrefs.shared().API__loadCharts(station, bForceReload, mainActivity.themesManager.getText("common_msg_loading"),
				  new RadioactivePrefs.APIResponseListener() {
			@Override
			public void onAPIResponse(Object _result,RadioactiveAPIResponse response) {
				// Any result that is not a ChartItemsContainer, including null, becomes null, so
				// loadCharts shows the empty label.
				ChartItemsContainer chartItems = 
							(_result != null && _result instanceof ChartItemsContainer)
										? (ChartItemsContainer)_result 
										: null;
				loadCharts(chartItems);
			}
		});
	}
	//==========================================================================
	@Override
	protected void onRefresh() {
		updateCharts(true);
	}
	//==========================================================================
	public final HashSet<String> chartsAlbumArtDownloadingUrls = new HashSet<String>();
	protected void loadCharts(ChartItemsContainer chartItems)
	{
		// pre-load and cache albumart
		chartsAlbumArtDownloadingUrls.clear();
		if (chartItems != null && !chartItems.itemsList.isEmpty())
		{
			for (ConfigItem mItem : chartItems.itemsList) {
				// This cast assumes every entry in itemsList is a ChartItem.
				ChartItem item = (ChartItem)mItem;
				String url = item.song.cover_url;
				// Items without a cover URL are neither downloaded nor tracked.
				if (url != null)
				{
					chartsAlbumArtDownloadingUrls.add(url);
					
					mainActivity.service.doDownloadAndStoreToCache(url, true);
				}
			}
			ChartListAdapter chartListAdapter= new ChartListAdapter(mainActivity, chartItems, this);
			list_chartItem.setAdapter(chartListAdapter);
			chartListAdapter.onDataSetUpdated();
			list_chartItem.invalidateViews();
			list_chartItem.setVisibility(View.VISIBLE);
			if (lbl_empty != null) lbl_empty.setVisibility(View.GONE);
		}
		else
		{
			list_chartItem.setVisibility(View.GONE);
			if (lbl_empty != null) lbl_empty.setVisibility(View.VISIBLE);
		}
	}
	//==========================================================================
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String url, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(url, bCompletedWithError);
		// Only successful downloads of this chart's covers redraw the rows; a failed download or a
		// URL that some other screen requested leaves the list unchanged.
		if (!bCompletedWithError && chartsAlbumArtDownloadingUrls.contains(url))
		{
			list_chartItem.invalidateViews();
		}
	}
	//==========================================================================
	
	@Override
	public ChartItemViewHolder ChartList__createItemViewHolder() {
		return new ChartItemViewHolder(mInflater);
	}

	@Override
	public void ChartList__applyTheme(ChartItemViewHolder viewHolder) {
		
		viewHolder.applyTheme(mainActivity.themesManager, 
									defaultThumbnail);
	}
}
