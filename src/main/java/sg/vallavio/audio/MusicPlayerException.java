/*
 * Carries a RadioactiveApp.StringRes error; the message is its String.valueOf form, which is
 * "null" for a null error.
 */
package sg.vallavio.audio;

import sg.vallavio.app.common.RadioactiveApp;

public class MusicPlayerException extends Exception {

	private static final long serialVersionUID = 1L;

	public MusicPlayerException(RadioactiveApp.StringRes errorMessage) {
		super(String.valueOf(errorMessage));
	}
}
