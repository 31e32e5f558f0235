/*
 * Builds and fills one chart row. The constructor inflates the layout and finds its views by
 * resource name, applyTheme styles the labels and stores the fallback cover, and bind copies a
 * song into the row. applyTheme must run before bind for the fallback to be used, because bind
 * reads defaultThumbnail.
 */
package sg.vallavio.views.controllers.chart;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.Song;
import sg.vallavio.config.ChartItem;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.views.controllers.common.SelectableViewHolder;

/**
 * One chart row (layout "chart_item"): cover, title, artist.
 */
public class ChartItemViewHolder extends SelectableViewHolder {

	public final ImageView img_cover;
	public final TextView lbl_title;
	public final TextView lbl_artist;
	protected Drawable defaultThumbnail;

	public ChartItemViewHolder(LayoutInflater inflater) {
		// Inflated with no parent, so the row root's layout parameters only take effect once the
		// list attaches it.
		super(inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("chart_item"), null));
		img_cover = (ImageView) findViewByName("chart_item__img_cover");
		lbl_title = (TextView) findViewByName("chart_item__lbl_title");
		lbl_artist = (TextView) findViewByName("chart_item__lbl_artist");
		// Stores the holder as the tag so that ChartListAdapter can recover it from a recycled
		// convertView.
		view.setTag(this);
	}

	private View findViewByName(String name) {
		return view.findViewById(RadioactiveApp.shared.getViewIdForName(name));
	}

	/** defaultThumbnail (may be null) is shown for songs without a cached cover. */
	public void applyTheme(ThemesManager themesManager, Drawable _defaultThumbnail) {
		// Kept for later bind calls; rows already bound keep the image they were given.
		defaultThumbnail = _defaultThumbnail;
		themesManager.themeTextLabel(lbl_title, "chart_item_title");
		themesManager.themeTextLabel(lbl_artist, "chart_item_artist");
	}

	public void bind(ChartItem item) {
		final Song song = item.song;
		lbl_title.setText(song.title);
		lbl_artist.setText(song.artist);
		// Looks the cover up by the cache file name derived from cover_url. When no drawable comes
		// back, the fallback is used; a null fallback clears any image left on a recycled row.
		final Drawable cover = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(song.cover_url), true);
		img_cover.setImageDrawable(cover != null ? cover : defaultThumbnail);
	}
}
