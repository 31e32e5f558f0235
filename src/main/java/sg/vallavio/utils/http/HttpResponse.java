package sg.vallavio.utils.http;

import java.nio.charset.StandardCharsets;

/**
 * The outcome of one HTTP request. status is the HTTP status code, or -1 when no answer came
 * (bad URL, connection or read failure).
 */
public class HttpResponse {

	public int status = -1;
	public byte[] content;

	public HttpResponse() { }

	public HttpResponse(int _status, byte[] _content) {
		this.status = _status;
		this.content = _content;
	}

	public String contentToString() {
		return (this.content == null) ? "" : new String(this.content, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return "HttpResponse[" + this.status + ", " + (this.content == null ? 0 : this.content.length) + " bytes]";
	}
}
