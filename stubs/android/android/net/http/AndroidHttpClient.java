package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Replacement for the platform's android.net.http.AndroidHttpClient, which android-all 15 no longer
 * carries: it hands each request on to the served Apache HttpClient (httpclient 4.5.14), sending the
 * user agent it was made with. Only the members the app calls are here; the parameters a request
 * carries (timeouts, redirects) apply to it.
 */
public final class AndroidHttpClient {

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(final CloseableHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	/**
	 * Releases the client's connections; a response still being read ends with it.
	 */
	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
		}
	}
}
