/*
 * Builds the app's HTTP client: a DefaultHttpClient whose connections come from a
 * ThreadSafeClientConnManager, with plain HTTP on port 80 and HTTPS on port 443 through an
 * EasySSLSocketFactory built from the Context. The public constructor creates the timeout
 * parameters once and hands that same object to both the connection manager and the client. Call
 * close() when finished so the pooled connections are shut down.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client of the app: HTTPS goes through EasySSLSocketFactory, so certificates the user accepted
 * are trusted and a rejected chain surfaces as an UntrustedCertificateException cause.
 */
public class ConnectionClient extends DefaultHttpClient {

	public ConnectionClient(Context context) {
		this(context, createParams());
	}

	/**
	 * A super call must come first, so it cannot be preceded by statements; this constructor takes
	 * the params as an argument so one instance reaches both the manager and the client.
	 */
	private ConnectionClient(Context context, HttpParams params) {
		super(new ThreadSafeClientConnManager(params, createSchemes(context)), params);
	}

	private static HttpParams createParams() {
		final HttpParams params = new BasicHttpParams();
		// Both values are in milliseconds: 30 s to open a connection, and 60 s of silence on an
		// open socket before a read fails.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		return params;
	}

	private static SchemeRegistry createSchemes(Context context) {
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new EasySSLSocketFactory(context), 443));
		return registry;
	}

	/**
	 * Releases the connections; the platform's HttpClient has no close() of its own.
	 */
	public void close() {
		getConnectionManager().shutdown();
	}
}
