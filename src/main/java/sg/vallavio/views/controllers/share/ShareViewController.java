package sg.vallavio.views.controllers.share;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.sharing.ShareAPI;
import sg.vallavio.app.sharing.SharedItem;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * Share panel: email, Facebook and Twitter buttons for the shared item, and a close button.
 */
public class ShareViewController extends TitleViewController {

	protected SharedItem sharedItem;
	/** The song cover becomes the panel's background. */
	protected final boolean bAlbumAsBg;

	protected final View btn_email;
	protected final View btn_facebook;
	protected final View btn_twitter;
	protected final View btn_viewClose;

	public ShareViewController(RadioactiveActivity _mainActivity, View _controllerView, IRadioactiveViewListener _listener,
							   TitleBar _title, SharedItem _sharedItem, boolean _bAlbumAsBg) {
		super("share", _mainActivity, _controllerView, _listener, _title);
		this.sharedItem = _sharedItem;
		this.bAlbumAsBg = _bAlbumAsBg;

		btn_email = findViewByName("share__btn_email");
		btn_facebook = findViewByName("share__btn_facebook");
		btn_twitter = findViewByName("share__btn_twitter");
		btn_viewClose = findViewByName("share__btn_close");
		setOnClickListener(btn_email, btn_facebook, btn_twitter, btn_viewClose);

		// Subclasses may handle onClick without calling super (SocialSharingViewController), so the
		// title's close button is reported to onClick as btn_viewClose.
		if (btn_titleLeft != null && btn_viewClose != null && title != null
				&& title.leftButtonFunc == TitleBar.BUTTON_FUNC_CLOSE) {
			btn_titleLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareViewController.this.onClick(btn_viewClose);
				}
			});
		}

		applyButtonImages();
		updateBackground();
	}

	private void applyButtonImages() {
		final ThemesManager themesManager = mainActivity.themesManager;
		setButtonImage(btn_email, themesManager.getButtonDrawable("share__btn_email"));
		setButtonImage(btn_facebook, themesManager.getButtonDrawable("share__btn_facebook"));
		setButtonImage(btn_twitter, themesManager.getButtonDrawable("share__btn_twitter"));
		setButtonImage(btn_viewClose, themesManager.getButtonDrawable("share__btn_close"));
	}

	private static void setButtonImage(View button, Drawable image) {
		if (button instanceof ImageView) ((ImageView) button).setImageDrawable(image);
	}

	/** Only with bAlbumAsBg: otherwise the owner's background (e.g. "share__bg") stays. */
	private void updateBackground() {
		if (!bAlbumAsBg) return;
		final Song song = (sharedItem != null) ? sharedItem.song : null;
		if (song == null || StringUtils.IsNullOrEmpty(song.cover_url)) return;
		final Drawable cover = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(song.cover_url), true);
		if (cover != null) setBackgroundDrawable(cover);
	}

	public void set_sharedItem(Station station, Song song) {
		this.sharedItem = new SharedItem(station, song);
		updateBackground();
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		applyButtonImages();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		if (v == btn_viewClose) {
			onCloseRequired();
		} else if (sharedItem != null && v == btn_email) {
			mainActivity.contentSharer.doShareEmail(sharedItem);
		} else if (sharedItem != null && v == btn_facebook) {
			mainActivity.contentSharer.doPostStatus(ShareAPI.FACEBOOK, sharedItem);
		} else if (sharedItem != null && v == btn_twitter) {
			mainActivity.contentSharer.doPostStatus(ShareAPI.TWITTER, sharedItem);
		} else {
			super.onClick(v);
		}
	}
}
