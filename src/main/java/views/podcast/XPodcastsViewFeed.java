/*
 * Holds one podcast feed as a list of day buckets. Each bucket (Entry) collects the items
 * published on one calendar day. LoadFromJSON parses each element of the "items" array and passes
 * every successfully parsed item to addItem. addItem places the item in the bucket for its day, or
 * creates a new bucket at the position that keeps the day order.
 */
package views.podcast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;
import sg.vallavio.utils.StringUtils;

public class XPodcastsViewFeed
{
	public static final String DEFAULT_TITLE = "";
	
	
	/**
	 * i_date caches the day-normalized time in milliseconds so that addItem can compare buckets
	 * with plain longs.
	 */
	public static class Entry
	{
		public final Date date;
		public final long i_date;
		public final ArrayList<XPodcastItem> items = new ArrayList<XPodcastItem>();
		
		public Entry(final Date _date)
		{
			this.date = DateUtils.getDateDay(_date);
			this.i_date = this.date.getTime();
		}
	}
	
	public String title = null;
	public String thumbnailUrl = null;
	public ArrayList<Entry> entries = new ArrayList<Entry>();
	
	public XPodcastsViewFeed(String _title)
	{
		this.title = StringUtils.EmptyIfNull(_title);
	}
	
	// Entries are kept sorted by day, newest first
	public void addItem(final XPodcastItem item)
	{
		final long date = DateUtils.getDateDay(item.date).getTime();
		
		int numEntries = this.entries.size();
		
		int i;
		
		// The scan stops at the first bucket that is not newer than the item's day. Example: with
		// buckets for days 5 and 3, an item from day 4 stops at index 1 and a new bucket is
		// inserted there. An item from day 3 joins the existing bucket.
		for(i=0; i < numEntries; i++)
		{
			final Entry entry = this.entries.get(i);
			
			if(entry.i_date < date)
			{
				// Entry not found ...
				
				Entry newEntry = new Entry(item.date);
				
				newEntry.items.add(item);
				
				this.entries.add(i, newEntry);
				
				break;
			}
			else if(entry.i_date == date)
			{
				// Entry found ...
				
				entry.items.add(item);
				
				break;
			}
		}
		
		// i equals numEntries only when no break happened, meaning the item is older than every
		// bucket or the list is empty. The new bucket is then appended at the end.
		if(i == numEntries)
		{
			// Entry not found ...
			
			Entry entry = new Entry(item.date);
			
			entry.items.add(item);
			
			this.entries.add(entry);
		}
	}

	public Entry[] getItems()
	{
		return this.entries.toArray(new Entry[0]);
	}
	
	public int getItemsCount()
	{
		return this.entries.size();
	}
	
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public Entry getItemAt(int itemIndex)
	{
		Entry entry = null;
		
		try
		{
			entry = this.entries.get(itemIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
		}
		
		return entry;
	}
	
	
	
	
	
	
	
	public static XPodcastsViewFeed LoadFromJSON(JSONObject json)
	{
		try
		{
			final String title = json.optString("title");
			
			XPodcastsViewFeed feed = new XPodcastsViewFeed(title);
			
			// A missing "items" key throws, and the catch below turns that into a null result. An
			// empty array also gives null. Items that fail to parse are skipped.
			final JSONArray items = json.getJSONArray("items");
				
			if(items != null && items.length()>0)
			{
				final int numItems = items.length();
				
				for(int i=0;i<numItems;i++)
				{
					XPodcastItem item = XPodcastItem.LoadFromJSON(items.getJSONObject(i));
					
					if(item != null)
					{
						feed.addItem(item);
					}
				}
			}
			else
			{
				feed = null;
			}
			
			return feed;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
