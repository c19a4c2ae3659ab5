package http;

/** Stand-in for the phone SDK's HTTP response (http.HttpResponse): status, content type and body. */
public class HttpResponse {
	int code;
	String contentType;
	byte[] data;

	public HttpResponse() {
	}

	public int getResponseCode() {
		return code;
	}

	public byte[] getData() {
		return data;
	}

	public String getContentType() {
		return contentType;
	}
}
