/*
 * Wraps a pooled HTTP client configured with UTF-8, equal connect and read timeouts, http/https
 * schemes, a keep-alive strategy and a preemptive Basic-auth interceptor, and runs requests
 * through it. The base URL and user-agent live in static buffers that the first instance to find
 * them empty fills, and every instance shares them. Instances come from the factory methods, and
 * the three-argument path can load stored credentials into the client. execute() prunes expired
 * connections, sends up to five one-second-spaced heartbeat GETs while the device reports no
 * connectivity, applies the timeout, then runs the request, retrying once with a fresh route
 * planner on IllegalStateException and aborting the request on any IOException.
 */
package com.calbevo.lib.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.HeaderElement;
import ch.boye.httpclientandroidlib.HeaderElementIterator;
import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.AuthState;
import ch.boye.httpclientandroidlib.auth.Credentials;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.conn.ConnectionKeepAliveStrategy;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.auth.BasicScheme;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.DefaultHttpRoutePlanner;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.message.BasicHeaderElementIterator;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.calbevo.lib.Constant;
import com.calbevo.lib.util.SocialScopePreferences;

import java.io.IOException;

public class ConnectionManager {
	public static final String TAG = ConnectionManager.class.getSimpleName();
	private static final boolean verbose_log = false;

	/**
	 * Shared by all instances and also used as the lock in buildBaseUrl.
	 */
	protected static final StringBuffer baseURL = new StringBuffer();
	/**
	 * Filled by buildUserAgent; getUserAgent returns an empty string until some instance has been
	 * constructed.
	 */
	protected static final StringBuffer user_agent = new StringBuffer();

	/**
	 * Also caps pooled connections per route in setupHttpClient.
	 */
	private static final int tries = 5; // The number of times you want to try to reach the server, before giving up.
	/**
	 * Replaced on each setupHttpClient call; it owns the thread-safe connection pool that
	 * shutdown() closes.
	 */
	private DefaultHttpClient conn;
	/**
	 * Created by the first setupHttpClient call and reused; it is also handed to the replacement
	 * route planner in execute().
	 */
	protected SchemeRegistry mRegistry = null;

	protected Context context;
	/**
	 * Credentials are stored and checked under this host and port, while the interceptor looks
	 * them up with the request's actual target host and port.
	 */
	protected AuthScope authScope;
	private static final int default_timeout = 30 * 1000;
	/** The timeout given at construction, or the default. */
	private int client_timeout = default_timeout;

	/**
	 * Both constructors assign it. All instances share whichever request was
	 * assigned last.
	 */
	protected static HttpGet heart_beat;

	/**
	 * Registered at index 0 so it runs first; it installs a BasicScheme with matching credentials
	 * before sending, so the request carries them without waiting for a challenge.
	 */
	private HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

		@Override
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
			// These keys fetch the target auth state, credentials provider and target host from
			// the execution context.
			AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");
			CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute("http.auth.credentials-provider");
			HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");
			// If not auth scheme has been initialized yet
			if (authState.getAuthScheme() == null) {
				// Local scope that shadows the field, built from the host the request is going to.
				AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
				// Obtain credentials matching the target host
				Credentials creds = credsProvider.getCredentials(authScope);
				// If found, generate BasicScheme preemptively
				if (creds != null) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	};

	/**
	 * Order matters: setupHttpClient must create conn before the interceptor is added, and baseURL
	 * must be built before heart_beat is made from it; uses the 30 s default and loads no
	 * credentials.
	 */
	protected ConnectionManager(Context context) {
		this.context = context;
		setupHttpClient(context, default_timeout);
		authScope = new AuthScope(Constant.ss_domain, Constant.ss_port);
		if (TextUtils.isEmpty(baseURL))
			buildBaseUrl(context);

		conn.addRequestInterceptor(preemptiveAuth, 0);
		heart_beat = new HttpGet(baseURL.toString());
		if (TextUtils.isEmpty(user_agent)) {
			buildUserAgent(context);
		}
	}

	/**
	 * A timeout of zero or less falls back to 30000 ms. With setCred, the stored username and
	 * password are loaded, and any failure is swallowed so the instance is still returned.
	 */
	protected ConnectionManager(Context context, int timeout, boolean setCred) {
		this.context = context;
		client_timeout = (timeout <= 0) ? default_timeout : timeout;
		setupHttpClient(context, client_timeout);
		if (TextUtils.isEmpty(baseURL))
			buildBaseUrl(context);

		authScope = new AuthScope(Constant.ss_domain, Constant.ss_port);

		conn.addRequestInterceptor(preemptiveAuth, 0);
		heart_beat = new HttpGet(baseURL.toString());

		if (TextUtils.isEmpty(user_agent)) {
			buildUserAgent(context);
		}

		if (setCred) {
			String username = SocialScopePreferences.getInstance().getString("PREFERENCE_username", null);
			String password = SocialScopePreferences.getInstance().getCredentialsPassword();
			try {
				// A null or empty username or password clears the provider instead.
				setCredentials(username, password);
			} catch (Exception e) {

			}
		}
	}


	/**
	 * Closes the pool and its connections; later execute calls on this instance go through that
	 * closed pool.
	 */
	public void shutdown() {
		if (conn != null)
			conn.getConnectionManager().shutdown();
	}

	/**
	 * Checks again under the lock so that concurrent first constructions append only once, giving
	 * "<connection type>://<domain>/0.6".
	 */
	private void buildBaseUrl(Context context) {
		synchronized (baseURL) {
			if (baseURL.length() != 0)
				return;
			baseURL.setLength(0);
			baseURL.append(Constant.ss_connection_type).append("://");

			baseURL.append(Constant.ss_domain);
			baseURL.append("/0.6");
		}
	}
	
	/**
	 * Always uses plain http regardless of ss_connection_type, and builds a new string without
	 * touching baseURL.
	 */
	public static String getBaseHTTPUrl(){
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.setLength(0);
		sbUrl.append("http://");
		sbUrl.append(Constant.ss_domain);
		sbUrl.append("/0.6");
		return sbUrl.toString();
	}

	/**
	 * Produces "SocialScope-<versionName>-AN-<model>-<release>-0"; the version becomes "?" when
	 * the package lookup fails, and any other exception is swallowed.
	 */
	private void buildUserAgent(Context context) {
		try {
			String version = "?";
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// A null versionName is appended as the text "null".
				version = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Package name not found", e);
			}

			user_agent.setLength(0);
			user_agent.append("SocialScope-");
			user_agent.append(version);
			user_agent.append("-AN-");

			// Hyphens and spaces become underscores so that only the separators are hyphens, e.g.
			// model "Pixel 7" becomes "Pixel_7".
			user_agent.append(Build.MODEL.replace('-', '_').replace(' ', '_'));
			user_agent.append('-');
			user_agent.append(Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_'));
			user_agent.append('-');
			user_agent.append('0');
		} catch (Exception e) {

		}
	}


	private void setupHttpClient(Context _context, int timeout) {

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);

		if (mRegistry == null) {
			mRegistry = new SchemeRegistry();
			mRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
			mRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		}

		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, mRegistry);
		// Per-route pool limit of 5, taken from tries.
		manager.setDefaultMaxPerRoute(tries);
		conn = new DefaultHttpClient(manager, params);

		// A response header "Keep-Alive: timeout=5" keeps the connection for 5000 ms; a missing or
		// non-numeric timeout falls back to 3000 ms.
		conn.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				// Honor 'keep-alive' header
				HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
				while (it.hasNext()) {
					HeaderElement he = it.nextElement();
					String param = he.getName();
					String value = he.getValue();
					if (value != null && param.equalsIgnoreCase("timeout")) {
						try {
							// The value is in seconds; on a parse failure the loop moves to the
							// next header element.
							return Long.parseLong(value) * 1000;
						} catch (NumberFormatException ex) {
						}
					}
				}
				return 3 * 1000;
			}

		});
	}

	// Factory methods:
	public static ConnectionManager createConnectionManager(Context context) {
		// Uses the 30 s default and loads no stored credentials.
		return new ConnectionManager(context);
	}

	public static ConnectionManager createNewConnectionManager(Context context, int timeout) {
		// Loads the stored credentials.
		return createNewConnectionManager(context, timeout, true);
	}

	public static ConnectionManager createNewConnectionManager(Context context, int timeout, boolean setCred) {
		return new ConnectionManager(context, timeout, setCred);
	}

	public void setCredentials(String user, String password) {
		// Clearing drops every stored credential, not only the one for authScope.
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			conn.getCredentialsProvider().clear();
		} else {
			conn.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(user, password));
		}
	}

	public boolean hasCredentials() {
		return (conn.getCredentialsProvider().getCredentials(authScope) != null);
	}

	public String getBaseURl() {
		return baseURL.toString();
	}

	public static String getUserAgent() {
		if (Constant.DEBUG_MODE) {
			Log.d(TAG, "useragent: " + user_agent);
		}

		return user_agent.toString();
	}

	/**
	 * True only if an active network exists and reports both available and connected.
	 */
	private boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

	public HttpResponse execute(HttpRequestBase request) throws IOException {
		return execute(request, client_timeout);
	}

	/**
	 * Timeouts of 1000 ms or less use the one given at construction (30 s by default). The
	 * timeout is written into the client's params, so it persists for later calls on this instance.
	 */
	public HttpResponse execute(HttpRequestBase request, int timeout) throws IOException {
		HttpResponse hResponse;
		try {
			// Prunes stale pooled connections before any reuse.
			conn.getConnectionManager().closeExpiredConnections();

			int count = 0;
			// Only runs while offline, for at most five heartbeats plus 1 s sleeps; after that the
			// real request is sent anyway. A heartbeat IOException reaches the outer catch, which
			// aborts the real request.
			while (count < tries && !checkInternetConnection()) {

				try {
					hResponse = conn.execute(heart_beat);
				} catch (IllegalStateException e) {
					// Swaps in a fresh route planner on the same registry and retries once; a
					// second IllegalStateException propagates, since only IOException is caught
					// below.
					conn.setRoutePlanner(new DefaultHttpRoutePlanner(mRegistry));
					hResponse = conn.execute(heart_beat);
				}
				// Consuming the body hands the connection back to the per-route pool of five.
				EntityUtils.consume(hResponse.getEntity());

				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
				count++;
			}

			// For example, 500 falls back to client_timeout, while 5000 is applied and stays in
			// the shared params.
			if (timeout > 1000) {
				HttpConnectionParams.setConnectionTimeout(conn.getParams(), timeout);
				HttpConnectionParams.setSoTimeout(conn.getParams(), timeout);
			} else {
				HttpConnectionParams.setConnectionTimeout(conn.getParams(), client_timeout);
				HttpConnectionParams.setSoTimeout(conn.getParams(), client_timeout);
			}

			try {
				hResponse = conn.execute(request);
			} catch (IllegalStateException e) {
				conn.setRoutePlanner(new DefaultHttpRoutePlanner(mRegistry));
				hResponse = conn.execute(request);
			}
			return hResponse;
		} catch (IOException ex) {
			// Releases the request's connection before the exception is rethrown.
			request.abort();

			throw ex;
		}
	}
}
