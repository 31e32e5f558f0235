/*
 * Holds an immutable title bar description: a text or image title, the two button images and what
 * the left button does.
 */
package sg.vallavio.views.controllers.title;

/**
 * What a TitleViewController shows in its title bar. Empty or null keys hide that part.
 */
public class TitleBar {

	/** The title is the theme image named by titleImage rather than the text. */
	public static final int DISPLAY_IMAGE_FROM_RES = 1;
	/** The left button closes the controller, whatever its image (close or back). */
	public static final int BUTTON_FUNC_CLOSE = 1;

	public final String title;
	public final String titleImage;
	public final String leftButtonImage;
	public final String rightButtonImage;
	/**
	 * Only DISPLAY_IMAGE_FROM_RES has a meaning defined here.
	 */
	public final int displayMode;
	/**
	 * ShareViewController compares this with BUTTON_FUNC_CLOSE to send the title's left button to
	 * its close handling.
	 */
	public final int leftButtonFunc;

	public TitleBar(String _title, String _titleImage, String _leftButtonImage, String _rightButtonImage,
					int _displayMode, int _leftButtonFunc) {
		this.title = _title;
		this.titleImage = _titleImage;
		this.leftButtonImage = _leftButtonImage;
		this.rightButtonImage = _rightButtonImage;
		this.displayMode = _displayMode;
		this.leftButtonFunc = _leftButtonFunc;
	}
}
