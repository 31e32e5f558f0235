/*
 * Presents one podcast feed to a ListView as a flat list, with each feed entry shown as a date
 * header row followed by one row per item. Positions are never stored. getCount adds one header
 * per entry to the item counts, and getItemAtPosition walks the entries in the same order to map a
 * position back to an entry or an item, so the two must stay in step. Only item rows are enabled.
 * Row views are recycled through holder objects stored as view tags, and the holder's class tells
 * the header layout from the item layout.
 */
package views.podcast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.pelvonia.R;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class XPodcastsFeedListAdapter extends BaseAdapter {

	public static final SimpleDateFormat dateFmt = new SimpleDateFormat("dd/MM/yyyy");

	private LayoutInflater mInflater;
	private XPodcastsViewFeed feed;
	RadioactiveActivity mainAct;

	/**
	 * The context must be a RadioactiveActivity, because it is cast here to reach the themes
	 * manager; any other Context throws ClassCastException.
	 */
	public XPodcastsFeedListAdapter(Context context , XPodcastsViewFeed _feed) {
		mInflater = LayoutInflater.from(context);
		feed = _feed;
		mainAct = (RadioactiveActivity )context;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		for (XPodcastsViewFeed.Entry entry : feed.entries) {
			// For example, two entries with 3 and 0 items give (3 + 1) + (0 + 1) = 5 rows.
			cnt += entry.items.size() + 1;		// 1 header + items
		}
		return cnt;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's object; getSelectedItem is the way to
		// get the actual item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	static class HeaderViewHolder {
		TextView title;
	}

	
	private View getView(XPodcastsViewFeed.Entry feedEntry, View _convertView) {
        View convertView = _convertView;
        HeaderViewHolder holder;

        // A recycled view may belong to the other row type. If its tag is not a HeaderViewHolder
        // it is dropped and a fresh header is inflated. The tag is assumed non-null, which holds
        // for every view this adapter creates.
        if (convertView != null) {
        	Object obj = convertView.getTag();
        	Class <?> cls = obj.getClass();
        	if (!cls.equals(HeaderViewHolder.class)) {
        		convertView = null;
        	}
        }
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.common_list_header, null);
            
            holder = new HeaderViewHolder();
            holder.title = (TextView )convertView.findViewById(R.id.lbl_title);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder )convertView.getTag();
        }
		
        // apply theme
        mainAct.themesManager.themeTextLabel(holder.title, "podcast_section_label");

        // bind the data efficiently with the holder
        holder.title.setText(dateFmt.format(feedEntry.date));
        
        return convertView;
	}
	
	
	static class ItemViewHolder {
		TextView title;
		ImageView thumbnail;
	}

	
	private View getView(XPodcastItem item, View _convertView) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        View convertView = _convertView;
        ItemViewHolder holder;

        if (convertView != null) {
        	Object obj = convertView.getTag();
        	Class <?> cls = obj.getClass();
        	if (!cls.equals(ItemViewHolder.class)) {
        		convertView = null;
        	}
        }
        
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.podcasts_feed_list_item, null);
            
            holder = new ItemViewHolder();
            holder.title = (TextView )convertView.findViewById(R.id.title);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
            
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder )convertView.getTag();
        }
		
        // apply theme
        mainAct.themesManager.themeTextLabel(holder.title, "podcast_feed_label");

        // bind the data efficiently with the holder
        holder.title.setText(item.title);
        
        // icon
    	Drawable imgDrawable = null;
    	// Uses the cached thumbnail file when the URL maps to one that loads; otherwise it shows
    	// the theme's default podcast image.
    	if (!StringUtils.IsNullOrEmpty(item.thumbnailUrl)) {
    		// use the cached thumbnail image of the podcast item
    		String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.thumbnailUrl);
    		if (!StringUtils.IsNullOrEmpty(fileName)) {
    			imgDrawable = RadioactiveCacheManager.GetFileDrawable(fileName, true);
    		}
    	}

		if (imgDrawable == null) {
			holder.thumbnail.setImageDrawable(mainAct.themesManager.getImageDrawable("podcast__img_default"));
		} else {
			holder.thumbnail.setImageDrawable(imgDrawable);
		}
    
        return convertView;
	}
	

	/**
	 * Returning false makes the list ask isEnabled for each position, which is what keeps header
	 * rows from being clicked.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	
	/**
	 * For example, entries A (items a1, a2) and B (item b1) map as 0=A, 1=a1, 2=a2, 3=B, 4=b1. The
	 * post-increment compares before advancing, and position 5 or beyond returns null.
	 */
	private synchronized Object getItemAtPosition(int position) {
		int mPos = 0;
		Object candidate = null;
		for (XPodcastsViewFeed.Entry entry : feed.entries) {
			candidate = entry;
			if (mPos++ == position) { return candidate; }
			for (XPodcastItem item : entry.items) {
				candidate = item;
				if (mPos++ == position) { return candidate; }
			}
		}
		
		return null;
	}
	
	
	@Override
	public boolean isEnabled(int position) {
		Object obj = getItemAtPosition(position);
		if (obj == null) { return false; }
		// The exact class must match, so only XPodcastItem rows are clickable; headers and
		// out-of-range positions are not.
		return obj.getClass().equals(XPodcastItem.class);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        Object obj = getItemAtPosition(position);
        View view = null;

        // create a new view of my layout and inflate it in the row 
        if (obj != null) {
        	if (obj.getClass().equals(XPodcastItem.class)) { 
        		view = getView((XPodcastItem )obj, convertView); 

        	} else if (obj.getClass().equals(XPodcastsViewFeed.Entry.class)) {
        		view = getView((XPodcastsViewFeed.Entry )obj, convertView);
        	}
        }

        // Stays null when the position maps to nothing.
        return view;
	}
	
	
	public synchronized void onDataSetChanged(XPodcastsViewFeed _feed) {
		// Synchronized on the adapter, the same lock getItemAtPosition holds, so a lookup does not
		// run while the feed reference is being swapped.
		feed = _feed;
		notifyDataSetChanged();
	}

	/**
	 * Used when the current feed was changed in place; only a redraw is needed.
	 */
	public synchronized void onDataSetUpdated() {
		notifyDataSetChanged();
	}
	
	
	// return selected item, if actually it is a regular one
	public final XPodcastItem getSelectedItem(int position) {
		// Returns null for header rows and out-of-range positions.
		Object obj = getItemAtPosition(position);
		
		if (obj != null && obj.getClass().equals(XPodcastItem.class)) {
			return (XPodcastItem )obj;
		}
		
		return null;
	}
	
}
