/*
 * Shows one podcast feed as a sectioned list and opens an episode view when an item row is tapped.
 * Row layout is handled by the adapter built in the constructor. The controller registers with the
 * service for events. When a download finishes without error for a URL recorded in itemsUrls, it
 * asks the adapter to redraw so the newly cached thumbnail appears. itemsUrls maps each item's
 * thumbnail URL to a running index across all entries, and it is filled only by onDataSetChanged.
 */
package views.podcast;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;

import net.pelvonia.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class XPodcastsFeedViewController extends TitleViewController {
	
	public final XPodcastsViewFeed feed;

	final XPodcastsFeedListAdapter adapter;
	
	protected final ImageView img_title;
	protected final ImageView img_banner;
	
	protected final ListView list_sections;

	private final HashMap<String, Integer> itemsUrls = new HashMap<String, Integer>();
	
    public XPodcastsFeedViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, XPodcastsViewFeed _feed) {
        super("podcastsFeed", activity, _controllerView, _listener, _title);
        
        feed = _feed;
        adapter = new XPodcastsFeedListAdapter(mainActivity, feed);
        
		img_title = (ImageView )findViewById(R.id.podcasts__img_title);
		img_banner = (ImageView )findViewById(R.id.podcasts__banner);

        // The list view's id is resolved by name through RadioactiveApp rather than taken from R.
        list_sections = (ListView )findViewById(RadioactiveApp.shared.getViewIdForName("list_sections"));
        list_sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// getSelectedItem returns null for header rows, so taps on headers do nothing.
				XPodcastsFeedListAdapter adapter = (XPodcastsFeedListAdapter )list_sections.getAdapter();
				XPodcastItem item = adapter.getSelectedItem(pos);
				if (item != null) {
					// A new episode controller is inflated from the "podcast" layout, with this
					// controller as its listener and the shared title bar. It is then pushed onto
					// the main view stack with STACK_ADD.
					XPodcastViewController podcastViewController = new XPodcastViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("podcast"), null), 
							XPodcastsFeedViewController.this, title, item);
					mainActivity.view_main.showView(podcastViewController, MainViewController.ShowType.STACK_ADD);
				}
			}
		});
        list_sections.setAdapter(adapter);
        
        // listen to radioactive events
        mainActivity.service.registerListener(this);
        
        applyTheme();
    }
    

    @Override
    public void applyTheme() {
    	super.applyTheme();
    	
		img_title.setImageDrawable(mainActivity.themesManager.getImageDrawable("maintitle_podcasts"));
		img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("station__logo"));
    }
    
    
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		
		if (!bCompletedWithError) {
			// An unknown URL gives null from the map, which becomes -1. Any recorded URL,
			// including one with index 0, triggers a redraw of the whole list.
			int idx = (itemsUrls.get(fileUrl) == null) ? -1 : itemsUrls.get(fileUrl);
			if (idx != -1) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
    
    protected void onDataSetChanged() {
    	// Cleared first so thumbnail URLs from a previous feed stop triggering redraws. For
    	// example, entries holding 2 items and 1 item produce indices 0, 1 and 2. A repeated
    	// thumbnail URL keeps the last index it was given.
    	itemsUrls.clear();
    	
    	int i = 0;
    	for (XPodcastsViewFeed.Entry entry : feed.entries) {
    		for (XPodcastItem item : entry.items) {
    			itemsUrls.put(item.thumbnailUrl, i++);
    		}
    	}
    }
}
