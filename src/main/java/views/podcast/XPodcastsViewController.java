/*
 * Builds the podcast list screen: it shows a loading placeholder, fills a sectioned list from the
 * given sections, and opens a feed screen on top of the stack when a row resolves to a feed. When
 * update is later given the loaded sections, it swaps in a new adapter and removes the
 * placeholder. The static downloadImages queues thumbnail downloads through the service and
 * records feed thumbnail URLs in a set shared by all instances. When the service reports that a
 * download has finished, that set decides whether the list is redrawn to show the cached image.
 */
package views.podcast;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import net.pelvonia.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class XPodcastsViewController extends TitleViewController
{
	/**
	 * Static, so it is shared by every controller instance and by the static downloadImages. It
	 * holds only feed thumbnail URLs, which are the ones whose download completion triggers a list
	 * redraw.
	 */
	protected static HashSet<String> podcastFeedDownloadingUrls = new HashSet<String>();
	
	protected ListView list_feeds = null;
	protected LoadingViewController view_loading = null;
	
	protected Drawable background_image = null;
	
	/**
	 * Java runs these initializers right after the superclass constructor returns, so findViewById
	 * here depends on the view the superclass set up.
	 */
	protected final ImageView img_title = (ImageView) findViewById(R.id.podcasts__img_title);
	protected final ImageView img_banner = (ImageView) findViewById(R.id.podcasts__banner);
	
	public XPodcastsViewController(RadioactiveActivity activity, View _controllerView, final IRadioactiveViewListener _listener, final TitleBar _title, final List<XPodcastsViewSection> _podcastFeeds)
	{
		super("podcastsList", activity, _controllerView, _listener, _title);
		
		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		// The loading view is inflated into the podcasts__loading container and stays visible
		// until update deflates it.
		view_loading = new LoadingViewController(mainActivity, inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"), (ViewGroup) findViewById( RadioactiveApp.shared.getViewIdForName("podcasts__loading"))), this, true);		
		view_loading.setVisibility(View.VISIBLE);
		
		XPodcastsSectionListAdapter adapter = new XPodcastsSectionListAdapter(mainActivity, _podcastFeeds);
		
		list_feeds = (ListView) findViewById(R.id.list_sections);
		
		list_feeds.setAdapter(adapter);
		list_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
	          	// The adapter is read back from the list instead of being captured, so after
	          	// update replaces it, clicks resolve against the current sections.
	          	XPodcastsSectionListAdapter madapter = (XPodcastsSectionListAdapter) list_feeds.getAdapter();
	          	final XPodcastsViewFeed feed = madapter.getSelectedItem(pos);
	          	
	          	// A position that does not map to a feed gives null, and the click is then
	          	// ignored.
	          	if(feed != null)
	          	{
	          		XPodcastsFeedViewController podcastsFeedViewController = new XPodcastsFeedViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("podcasts_feed"), null), XPodcastsViewController.this, title, feed);
					mainActivity.view_main.showView(podcastsFeedViewController, MainViewController.ShowType.STACK_ADD);
	          	}
			}
		});
		
		// Registering with the service is what delivers the download-completed callback handled at
		// the bottom of this class.
		mainActivity.service.registerListener(this);
		
		applyTheme();
	}
	
    @Override
	public void applyTheme()
	{
    	super.applyTheme();
    	
    	this.img_title.setImageDrawable(mainActivity.themesManager.getImageDrawable("maintitle_podcasts"));
		this.img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("station__logo"));
	}
    
	public void update(final List<XPodcastsViewSection> _podcastSection)
	{
		// The empty label is only made visible here. The list is still rebuilt below even when
		// there are no sections.
		if(_podcastSection.size() == 0)
		{
			View v = findViewById( RadioactiveApp.shared.getViewIdForName("podcasts__lbl_empty"));
			
			if(v != null)
			{
				mainActivity.themesManager.themeTextLabel((TextView) v, "podcasts_lbl_empty");
				v.setVisibility(View.VISIBLE);
			}
		}

		XPodcastsSectionListAdapter adapter = new XPodcastsSectionListAdapter(mainActivity, _podcastSection); 
		
		list_feeds.setAdapter(adapter);
		
		// Forces existing rows to redraw with the new adapter's data.
		list_feeds.invalidateViews();
		
		// The null check and the reset make sure the placeholder is deflated only once, even if
		// update is called again.
		if(view_loading != null)
		{
			view_loading.deflate();
			view_loading = null;
		}
	}

	
	/**
	 * Feed thumbnails are both recorded and downloaded. Item thumbnails are only downloaded, so
	 * finishing one of them never triggers a redraw.
	 */
	public static void downloadImages(final List<XPodcastsViewSection> _podcastSections, final RadioactiveServiceConnection serviceConnection)
	{
		for(final XPodcastsViewSection section : _podcastSections)
    	{
    		for(final XPodcastsViewFeed feed : section.feeds)
    		{
    			if(StringUtils.IsNullOrEmpty(feed.thumbnailUrl) == false)
    			{
    				podcastFeedDownloadingUrls.add(feed.thumbnailUrl);
    				serviceConnection.doDownloadAndStoreToCache(feed.thumbnailUrl, true);
    			}
    			
    			for(final XPodcastsViewFeed.Entry entry : feed.entries)
    			{
    				for(final XPodcastItem item : entry.items)
    				{
    					if(StringUtils.IsNullOrEmpty(item.thumbnailUrl) == false)
    					{	
    							serviceConnection.doDownloadAndStoreToCache(item.thumbnailUrl, true);
    					}
    				}
    			}
    		}
    	}
	}
	
	
	
	//RADIOACTIVESERVICE LISTENER
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError)
	{
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		
		if(!bCompletedWithError)
		{
			// The list is redrawn only when a feed thumbnail finished without error. A failed
			// download or any other URL leaves the list as it is.
			if(podcastFeedDownloadingUrls.contains(fileUrl))	
				list_feeds.invalidateViews();
		}
	}
}
