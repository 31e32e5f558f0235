/*
 * A mutable result record, filled by RadioactiveAPIExecutor.execute and possibly added to by its
 * postExecute hook.
 */
package sg.vallavio.api;

import org.json.JSONObject;

/**
 * The answer of one API call. status is the HTTP status (-1 without an answer); error is
 * ERROR_NONE or the reason the call failed; payload is what the caller made of the answer.
 */
public class RadioactiveAPIResponse {

	public static final int ERROR_NONE	= 0;
	public static final int ERROR_HTTP	= 2;
	public static final int ERROR_PARSE	= 3;

	public final String apiUrl;
	public int status = -1;
	public int error = ERROR_NONE;
	public Object payload;
	public JSONObject objectPayload;

	public RadioactiveAPIResponse(String _apiUrl) {
		this.apiUrl = _apiUrl;
	}

	public boolean hasValidObjectResponse() {
		// Example: a fresh response has error NONE but a null objectPayload, so it reports false
		// until a body has been parsed.
		return this.error == ERROR_NONE && this.objectPayload != null;
	}
}
