package http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the phone SDK's HTTP request (http.HttpRequest) that the portal was built against:
 * send() really sends it through the MIDP Connector / HttpConnection and returns status, content
 * type and body. useAltNet (the operator's other access point) and the last argument have no
 * meaning on this host and are not used.
 */
public class HttpRequest {
	private String url;
	private String method;
	private byte[] body;
	private Hashtable headers;

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	public static HttpResponse send(HttpRequest request, boolean useAltNet, String unused) throws Exception {
		HttpConnection c = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE);
		try {
			c.setRequestMethod(request.method);
			for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				c.setRequestProperty(key, (String) request.headers.get(key));
			}
			if (request.body != null) {
				c.setRequestProperty("Content-Length", "" + request.body.length);
				OutputStream out = c.openOutputStream();
				out.write(request.body);
				out.close();
			}
			HttpResponse response = new HttpResponse();
			response.code = c.getResponseCode();
			response.contentType = c.getType();
			if (response.code == HttpConnection.HTTP_OK) {
				InputStream in = c.openInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					data.write(buf, 0, n);
				}
				in.close();
				response.data = data.toByteArray();
			}
			return response;
		} finally {
			c.close();
		}
	}
}
