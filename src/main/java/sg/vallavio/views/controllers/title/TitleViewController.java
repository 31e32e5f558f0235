/*
 * Wires the shared title bar into a controller's layout: the constructor looks up the four title
 * views by name, fills them from the optional TitleBar and routes the two buttons' clicks here.
 * applyTitleBar picks an image or a text title and shows each button only when it has an image
 * key, and applyTheme runs it again so a theme switch redraws the bar and the optional background.
 * A left click closes the controller through the parent listener only when the TitleBar asks for
 * that. A right click always goes to onRefresh, which subclasses override.
 */
package sg.vallavio.views.controllers.title;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.StringUtils;

/**
 * A controller whose layout includes the common title bar: left button (close/back), title image
 * or text, right button (refresh).
 */
public class TitleViewController extends RadioactiveViewController {

	/** May be null: the title bar parts are then hidden. */
	protected final TitleBar title;

	/**
	 * Looked up by fixed names in the constructor; applyTitleBar calls into all four with no null
	 * check, so a layout using this class needs every name.
	 */
	protected final ImageButton btn_titleLeft;
	protected final ImageButton btn_titleRight;
	protected final ImageView img_titleBar;
	protected final TextView lbl_titleBar;

	/** Optional background image, themed with the key "<controllerId>__bg" when the theme has one. */
	protected ImageView img_bg = null;

	public TitleViewController(String _controllerId, RadioactiveActivity _mainActivity, View _controllerView,
							   IRadioactiveViewListener _listener, TitleBar _title) {
		super(_controllerId, _mainActivity, _controllerView, _listener);
		this.title = _title;

		// These lookups must come before applyTitleBar, which touches each of them.
		btn_titleLeft = findImageButtonByName("title__btn_left");
		btn_titleRight = findImageButtonByName("title__btn_right");
		img_titleBar = findImageViewByName("title__img_title");
		lbl_titleBar = findTextViewByName("title__lbl_title");

		// Not applyTheme(): subclass fields are still unassigned here.
		applyTitleBar();
		setOnClickListener(btn_titleLeft, btn_titleRight);
	}

	private void applyTitleBar() {
		final ThemesManager themesManager = mainActivity.themesManager;
		// The image title wins over the text one. It needs DISPLAY_IMAGE_FROM_RES and a non-empty
		// key, so that mode with an empty titleImage falls through to the text title.
		final boolean bShowImage = title != null && title.displayMode == TitleBar.DISPLAY_IMAGE_FROM_RES
									&& !StringUtils.IsNullOrEmpty(title.titleImage);

		// Setting null when the image is hidden drops any drawable left from an earlier pass.
		img_titleBar.setImageDrawable(bShowImage ? themesManager.getImageDrawable(title.titleImage) : null);
		img_titleBar.setVisibility(bShowImage ? View.VISIBLE : View.GONE);

		// With a null TitleBar both views end up GONE and the label is emptied.
		final boolean bShowText = !bShowImage && title != null && !StringUtils.IsNullOrEmpty(title.title);
		lbl_titleBar.setText(bShowText ? title.title : "");
		lbl_titleBar.setVisibility(bShowText ? View.VISIBLE : View.GONE);
		applyTitleButton(btn_titleLeft, title != null ? title.leftButtonImage : null);
		applyTitleButton(btn_titleRight, title != null ? title.rightButtonImage : null);
	}

	/**
	 * Hides the button for a null or empty key; otherwise it fetches the drawable from the theme
	 * on every call, so a reapplied theme swaps the image.
	 */
	private void applyTitleButton(ImageButton button, String imageKey) {
		if (StringUtils.IsNullOrEmpty(imageKey)) {
			button.setVisibility(View.GONE);
		} else {
			button.setImageDrawable(mainActivity.themesManager.getButtonDrawable(imageKey));
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void applyTheme() {
		super.applyTheme();

		// The background keeps its old image when the new theme has no "__bg" drawable for this
		// controller.
		applyTitleBar();
		if (img_bg != null) {
			Drawable bg = mainActivity.themesManager.getImageDrawable(controllerId + "__bg");
			if (bg != null) img_bg.setImageDrawable(bg);
		}
	}

	/** Called when the title's right (refresh) button is clicked. */
	protected void onRefresh() {
	}

	/** Asks the parent to close this controller (hide the popup or pop the stack). */
	public void onCloseRequired() {
		// get() may give null, and then the close request is dropped.
		IRadioactiveViewListener parent = listener.get();
		if (parent != null) parent.View__closeChild(this);
	}

	@Override
	public void onClick(View v) {
		// The right button always refreshes, whatever the TitleBar says. A left click without
		// BUTTON_FUNC_CLOSE, like any other view, falls to super.onClick.
		if (v == btn_titleLeft && title != null && title.leftButtonFunc == TitleBar.BUTTON_FUNC_CLOSE) {
			onCloseRequired();
		} else if (v == btn_titleRight) {
			onRefresh();
		} else {
			super.onClick(v);
		}
	}
}
