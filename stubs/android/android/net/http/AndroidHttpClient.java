package android.net.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.methods.RequestBuilder;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

/**
 * Replacement for the platform's android.net.http.AndroidHttpClient, which android-all 15 no longer
 * carries. Its callers speak the org.apache.http types; each request is handed on to the served
 * HttpClient (the relocated ch.boye.httpclientandroidlib copy, whose classes do not clash with the
 * few org.apache.http ones android-all keeps), with the user agent the client was made with and the
 * connection/read timeouts and redirect setting the request's parameters carry. The answer comes
 * back as an org.apache.http response whose entity streams the body. Requests are sent without a
 * body (the app only GETs through it). Only the members the app calls are here.
 */
public final class AndroidHttpClient {

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(final CloseableHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).build());
	}

	public HttpResponse execute(org.apache.http.client.methods.HttpUriRequest request) throws IOException {
		final HttpParams params = request.getParams();
		final RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getURI());
		for (Header header : request.getAllHeaders()) {
			builder.addHeader(header.getName(), header.getValue());
		}
		builder.setConfig(RequestConfig.custom()
				.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
				.setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
				.setRedirectsEnabled(HttpClientParams.isRedirecting(params))
				.build());
		final HttpUriRequest served = builder.build();

		final CloseableHttpResponse response = mClient.execute(served);
		final StatusLine status = response.getStatusLine();
		final BasicHttpResponse answer = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion(status.getProtocolVersion().getProtocol(), status.getProtocolVersion().getMajor(),
						status.getProtocolVersion().getMinor()),
				status.getStatusCode(), status.getReasonPhrase()));
		for (ch.boye.httpclientandroidlib.Header header : response.getAllHeaders()) {
			answer.addHeader(header.getName(), header.getValue());
		}
		final HttpEntity entity = response.getEntity();
		if (entity != null) {
			final BasicHttpEntity body = new BasicHttpEntity();
			body.setContent(entity.getContent());
			body.setContentLength(entity.getContentLength());
			if (entity.getContentType() != null) {
				body.setContentType(entity.getContentType().getValue());
			}
			if (entity.getContentEncoding() != null) {
				body.setContentEncoding(entity.getContentEncoding().getValue());
			}
			answer.setEntity(body);
		}
		return answer;
	}

	/**
	 * Releases the client's connections; a body still being read ends with it.
	 */
	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
		}
	}
}
