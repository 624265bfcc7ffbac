/*
 * Wraps an Apache DefaultHttpClient built with fixed timeouts and the caller's user agent. execute
 * passes each request straight through, and close shuts down the connection manager. The expected
 * order is newInstance, any number of execute calls, then a single close.
 */
package pl.valsaro.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An http client with the given user agent and fixed timeouts. Close it when done.
 */
public final class AndroidHttpClient {

	/**
	 * Both values are in milliseconds. Opening a connection may take up to 20 * 1000 = 20000 ms,
	 * and each wait for data on an open socket may take up to 60000 ms.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 20 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

	private final DefaultHttpClient delegate;

	private AndroidHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(new DefaultHttpClient(params));
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/**
	 * Releases the connections; the client cannot be used afterwards.
	 */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
