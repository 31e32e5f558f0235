/*
 * Carries one request's result; status stays -1 unless an answer sets it, and contentToString
 * decodes content as UTF-8.
 */
package sg.vallavio.utils.http;

import java.nio.charset.StandardCharsets;

/**
 * The outcome of one HTTP request. status is the HTTP status code, or -1 when no answer came
 * (bad URL, connection or read failure).
 */
public class HttpResponse {

	public int status = -1;
	public byte[] content;

	public String contentToString() {
		return (this.content == null) ? "" : new String(this.content, StandardCharsets.UTF_8);
	}
}
