package sg.vallavio.audio;

import sg.vallavio.app.common.RadioactiveApp;

public class MusicPlayerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final RadioactiveApp.StringRes errorMessage;

	public MusicPlayerException(RadioactiveApp.StringRes errorMessage) {
		super(String.valueOf(errorMessage));
		this.errorMessage = errorMessage;
	}

	public RadioactiveApp.StringRes getErrorMessage() {
		return this.errorMessage;
	}
}
