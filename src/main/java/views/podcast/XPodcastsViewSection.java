/*
 * Holds a titled section of podcast feeds and builds it from JSON. Each element of the "items"
 * array is parsed as a feed, and that feed then takes its title and thumbnail from the same JSON
 * object. Null feeds are dropped.
 */
package views.podcast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.StringUtils;

public class XPodcastsViewSection
{
	public static final String DEFAULT_TITLE = "";
	
	public final String title;
	
	public final ArrayList<XPodcastsViewFeed> feeds = new ArrayList<XPodcastsViewFeed>();
	
	public XPodcastsViewSection(String _title)
	{
		this.title = StringUtils.EmptyIfNull(_title);
	}
	
	public void addItem(final XPodcastsViewFeed item)
	{
		// Null feeds are silently skipped, so getItemsCount counts only real feeds.
		if(item != null)
			this.feeds.add(item);
	}

	public XPodcastsViewFeed[] getItems()
	{
		return this.feeds.toArray(new XPodcastsViewFeed[0]);
	}
	
	public int getItemsCount()
	{
		return this.feeds.size();
	}
	
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public XPodcastsViewFeed getItemAt(int itemIndex)
	{
		XPodcastsViewFeed feed = null;
		
		try
		{
			feed = this.feeds.get(itemIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
		}
		
		return feed;
	}

	
	public static XPodcastsViewSection LoadFromJSON(JSONObject json)
	{
		try
		{
			final String title = json.optString("title");
			
			XPodcastsViewSection section = new XPodcastsViewSection(title);
			
			final JSONArray items = json.getJSONArray("items");
				
			// An empty or missing array gives a null section. A section whose items all fail to
			// parse is still returned, with zero feeds.
			if(items != null && items.length() > 0)
			{
				final int numItems = items.length();
				
				for(int i=0;i<numItems;i++)
				{
					final JSONObject item = items.getJSONObject(i);
					final String itemTitle = item.optString("title");
					final String itemThumbnail = item.optString("thumbnail");
					
					XPodcastsViewFeed podcastFeed = XPodcastsViewFeed.LoadFromJSON(item);
					
					if(podcastFeed != null)
					{
						// This overwrites the title the feed already read through optString. The
						// thumbnail is set only here and is an empty string when the key is
						// absent.
						podcastFeed.title = itemTitle;
						podcastFeed.thumbnailUrl = itemThumbnail;
						
						section.addItem(podcastFeed);
					}
				}
			}
			else
			{
				section = null;
			}
			
			return section;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
