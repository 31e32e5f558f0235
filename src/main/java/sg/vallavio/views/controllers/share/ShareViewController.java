/*
 * Runs the share panel. The constructor finds the four buttons, sends their clicks to onClick,
 * applies themed images and, when bAlbumAsBg is set, uses the cached cover as the background.
 * onClick passes the current sharedItem to the activity's contentSharer for email, Facebook or
 * Twitter, and closes the panel for the close button. set_sharedItem replaces the item, so later
 * shares use the new song.
 */
package sg.vallavio.views.controllers.share;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.sharing.ShareAPI;
import sg.vallavio.app.sharing.SharedItem;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * Share panel: email, Facebook and Twitter buttons for the shared item, and a close button.
 */
public class ShareViewController extends TitleViewController {

	/**
	 * Not final: set_sharedItem replaces it, and every click reads the current value.
	 */
	protected SharedItem sharedItem;
	/** The song cover becomes the panel's background. */
	protected final boolean bAlbumAsBg;

	protected final ImageButton btn_email;
	protected final ImageButton btn_facebook;
	protected final ImageButton btn_twitter;
	protected final ImageButton btn_viewClose;

	public ShareViewController(RadioactiveActivity _mainActivity, View _controllerView, IRadioactiveViewListener _listener,
							   TitleBar _title, SharedItem _sharedItem, boolean _bAlbumAsBg) {
		super("share", _mainActivity, _controllerView, _listener, _title);
		this.sharedItem = _sharedItem;
		this.bAlbumAsBg = _bAlbumAsBg;

		btn_email = findImageButtonByName("share__btn_email");
		btn_facebook = findImageButtonByName("share__btn_facebook");
		btn_twitter = findImageButtonByName("share__btn_twitter");
		btn_viewClose = findImageButtonByName("share__btn_close");
		// One call covers all four buttons, so onClick tells them apart by identity.
		setOnClickListener(btn_email, btn_facebook, btn_twitter, btn_viewClose);

		// Subclasses may handle onClick without calling super (SocialSharingViewController), so the
		// title's close button is reported to onClick as btn_viewClose.
		if (title != null && title.leftButtonFunc == TitleBar.BUTTON_FUNC_CLOSE) {
			btn_titleLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareViewController.this.onClick(btn_viewClose);
				}
			});
		}

		applyButtonImages();
		// updateBackground reads sharedItem.song, so sharedItem is already set when this runs.
		updateBackground();
	}

	private void applyButtonImages() {
		final ThemesManager themesManager = mainActivity.themesManager;
		btn_email.setImageDrawable(themesManager.getButtonDrawable("share__btn_email"));
		btn_facebook.setImageDrawable(themesManager.getButtonDrawable("share__btn_facebook"));
		btn_twitter.setImageDrawable(themesManager.getButtonDrawable("share__btn_twitter"));
		btn_viewClose.setImageDrawable(themesManager.getButtonDrawable("share__btn_close"));
	}

	/** Only with bAlbumAsBg: otherwise the owner's background (e.g. "share__bg") stays. */
	private void updateBackground() {
		if (!bAlbumAsBg) return;
		// The cover is read from the cache file derived from the song's cover_url.
		final Drawable cover = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(sharedItem.song.cover_url), true);
		// When the cover is not cached, the current background stays, so after set_sharedItem an
		// older cover can still be shown.
		if (cover != null) setBackgroundDrawable(cover);
	}

	public void set_sharedItem(Station station, Song song) {
		// A new SharedItem is built on every call; the previous one is not changed.
		this.sharedItem = new SharedItem(station, song);
		updateBackground();
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		// Button images are reapplied after the base theme, so a theme change updates them as
		// well.
		applyButtonImages();
	}

	@Override
	public void onClick(View v) {
		if (v == btn_viewClose) {
			// Both the close button and the title's close button end up here.
			onCloseRequired();
		} else if (v == btn_email) {
			mainActivity.contentSharer.doShareEmail(sharedItem);
		} else if (v == btn_facebook) {
			mainActivity.contentSharer.doPostStatus(ShareAPI.FACEBOOK, sharedItem);
		} else if (v == btn_twitter) {
			mainActivity.contentSharer.doPostStatus(ShareAPI.TWITTER, sharedItem);
		} else {
			super.onClick(v);
		}
	}
}
