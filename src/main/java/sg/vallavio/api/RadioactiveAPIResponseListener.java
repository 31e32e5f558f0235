/*
 * A single callback, which RadioactiveAPIExecutor.returnResponse calls with each finished
 * response.
 */
package sg.vallavio.api;

public interface RadioactiveAPIResponseListener {
	/** Called on the thread that ran the request; response is null when no request could be made. */
	void onAPIResponse(RadioactiveAPIResponse response);
}
