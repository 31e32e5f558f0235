/*
 * A checked exception carrying a message and the underlying cause;
 * AdswizzParserResult.setAdsFullUrl throws it for a URL that java.net.URL rejects.
 */
package sg.vallavio.adswizz;

public class AdswizzParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdswizzParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
