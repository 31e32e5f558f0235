/*
 * execute builds a fresh response, performs a blocking GET through HttpUtils, and stores the
 * status and either the parsed object or an error code. It then calls the postExecute hook and
 * finally hands the response to the listener and returns it. Everything runs on the calling
 * thread.
 */
package sg.vallavio.api;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.http.HttpResponse;
import sg.vallavio.utils.http.HttpUtils;

/**
 * One synchronous GET of an API URL. Subclasses turn the parsed answer into a payload in
 * postExecute().
 */
public class RadioactiveAPIExecutor {

	protected final String apiUrl;
	protected final RadioactiveAPIResponseListener listener;
	protected final boolean bUseCaches;
	protected RadioactiveAPIResponse response;

	/**
	 * @param _bUseCaches let the HTTP connection answer from a protocol-level cache
	 */
	public RadioactiveAPIExecutor(String _apiUrl, RadioactiveAPIResponseListener _listener, boolean _bUseCaches) {
		this.apiUrl = _apiUrl;
		this.listener = _listener;
		this.bUseCaches = _bUseCaches;
	}

	/** Runs after the answer is in response (status, error, objectPayload); may set payload. */
	public void postExecute() {
	}

	/** A body that is not a JSON object leaves objectPayload null and sets ERROR_PARSE. */
	public RadioactiveAPIResponse execute() {
		// A new response on every call, so one executor can run repeatedly without carrying over
		// an earlier result.
		this.response = new RadioactiveAPIResponse(this.apiUrl);

		HttpResponse http = HttpUtils.GET(this.apiUrl, this.bUseCaches);
		this.response.status = http.status;

		// Example: 404 gives ERROR_HTTP and the body is never parsed. 204 is in range, so its
		// empty body is parsed and fails with ERROR_PARSE.
		if (http.status < 200 || http.status >= 300) {
			this.response.error = RadioactiveAPIResponse.ERROR_HTTP;
		}
		else {
			try {
				// The body must be a JSON object at the top level; an array or plain text throws
				// JSONException.
				this.response.objectPayload = new JSONObject(http.contentToString());
			} catch (JSONException e) {
				this.response.error = RadioactiveAPIResponse.ERROR_PARSE;
			}
		}

		// The hook runs after failures too, so an override should check response.error or
		// hasValidObjectResponse before using objectPayload.
		postExecute();

		return returnResponse(this.response, this.listener);
	}

	/** Hands response (which may be null) to listener, if any, and returns it. */
	public static RadioactiveAPIResponse returnResponse(RadioactiveAPIResponse response, RadioactiveAPIResponseListener listener) {
		// The listener is optional; without one the caller only gets the return value.
		if (listener != null) {
			listener.onAPIResponse(response);
		}
		return response;
	}
}
