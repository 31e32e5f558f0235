/*
 * Presents a list of podcast sections to a ListView as a flat list: each section is a text header
 * followed by one row per feed it holds, and each feed row shows its title and cached thumbnail.
 * getCount and getItemAtPosition both walk the sections in order with one header per section, so
 * they must agree on how many feeds each section has. Only feed rows are enabled, and
 * getSelectedItem returns the XPodcastsViewFeed behind a tapped row. Recycled row views are
 * matched to their layout by the class of the holder stored in their tag.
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

import java.util.List;

import net.pelvonia.R;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class XPodcastsSectionListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<XPodcastsViewSection> sections;

	RadioactiveActivity mainActivity;
	
	/**
	 * The context must be a RadioactiveActivity, because it is cast here to reach the themes
	 * manager.
	 */
	public XPodcastsSectionListAdapter(Context context , List<XPodcastsViewSection> _sections) {
		mainActivity = (RadioactiveActivity )context;
		mInflater = LayoutInflater.from(context);

		sections = _sections;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		for (XPodcastsViewSection section : sections) {
			// getItemsCount must equal the number of feeds returned by getItems, because position
			// lookup walks getItems.
			cnt += section.getItemsCount() + 1;		// 1 header + items
		}
		return cnt;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	static class HeaderViewHolder {
		TextView title;
	}

	
	private View getView(XPodcastsViewSection section, View _convertView) {
        View convertView = _convertView;
        HeaderViewHolder holder;

        // A recycled view whose tag is not a HeaderViewHolder belongs to a feed row, so it is
        // dropped and a header is inflated in its place.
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
        mainActivity.themesManager.themeTextLabel(holder.title, "podcast_section_label");

        // bind the data efficiently with the holder
        holder.title.setText(section.title);
        
        return convertView;
	}
	
	
	static class ItemViewHolder {
		TextView title;
		ImageView thumbnail;
	}

	
	private View getView(XPodcastsViewFeed item, View _convertView) {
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

            convertView = mInflater.inflate(R.layout.podcasts_sections_list_item, null);
            
            holder = new ItemViewHolder();
            holder.title = (TextView )convertView.findViewById(R.id.title);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
            
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder )convertView.getTag();
        }
		
        // apply theme
        mainActivity.themesManager.themeTextLabel(holder.title, "podcast_feed_label");

        // bind the data efficiently with the holder
        holder.title.setText(item.title);
        
        // icon
    	Drawable imgDrawable = null;
    	// Falls back to the theme's default podcast image when the feed has no thumbnail URL or
    	// when the cached file yields no drawable.
    	if (!StringUtils.IsNullOrEmpty(item.thumbnailUrl)) {
    		// use the cached thumbnail image of the feed
    		String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.thumbnailUrl);
    		if (!StringUtils.IsNullOrEmpty(fileName)) {
    			imgDrawable = RadioactiveCacheManager.GetFileDrawable(fileName, true);
    		}
    	}

		if (imgDrawable == null) {
			holder.thumbnail.setImageDrawable(mainActivity.themesManager.getImageDrawable("podcast__img_default"));
		} else {
			holder.thumbnail.setImageDrawable(imgDrawable);
		}
    
        return convertView;
	}
	

	public boolean areAllItemsEnabled() {
		return false;
	}
	
	
	/**
	 * For example, sections S1 (feed f1) and S2 (feeds f2, f3) map as 0=S1, 1=f1, 2=S2, 3=f2,
	 * 4=f3, and position 5 returns null.
	 */
	private synchronized Object getItemAtPosition(int position) {
		int mPos = 0;
		
		Object candidate;
		
		for (XPodcastsViewSection section : sections) {
			candidate = section;
			if (mPos++ == position) { return candidate; }
			for (XPodcastsViewFeed feed : section.getItems()) {
				candidate = feed;
				if (mPos++ == position) { return candidate; }
			}
		}
		
		return null;
	}
	
	
	@Override
	public boolean isEnabled(int position) {
		Object obj = getItemAtPosition(position);
		if (obj == null) { return false; }
		// Only feed rows are clickable; section headers and out-of-range positions are not.
		return obj.getClass().equals(XPodcastsViewFeed.class);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        Object obj = getItemAtPosition(position);
        View view = null;

        // create a new view of my layout and inflate it in the row 
        if (obj != null) {
        	if (obj.getClass().equals(XPodcastsViewFeed.class)) { 
        		view = getView((XPodcastsViewFeed )obj, convertView); 

        	} else if (obj.getClass().equals(XPodcastsViewSection.class)) {
        		view = getView((XPodcastsViewSection )obj, convertView);
        	}
        }

        // Stays null when the position maps to neither a section nor a feed.
        return view;
	}
	
	
	public synchronized void onDataSetChanged(List<XPodcastsViewSection> _sections) {
		// Uses the same lock as getItemAtPosition, so the section list is not replaced in the
		// middle of a lookup.
		sections = _sections;
		notifyDataSetChanged();
	}

	public synchronized void onDataSetUpdated() {
		notifyDataSetChanged();
	}
	
	
	// return selected item, if actually it is a regular one
	public final XPodcastsViewFeed getSelectedItem(int position) {
		// Returns null for section headers and out-of-range positions.
		Object obj = getItemAtPosition(position);
		
		if (obj != null && obj.getClass().equals(XPodcastsViewFeed.class)) { 
			return (XPodcastsViewFeed )obj;
		}
		
		return null;
	}
	
}
