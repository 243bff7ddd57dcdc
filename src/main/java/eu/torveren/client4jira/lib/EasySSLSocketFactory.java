/*
 * TLS sockets for the Apache HTTP client come from here, and their SSL context trusts servers
 * through CertificateTrustManager. The context is built on first use and then reused by every
 * socket this instance creates. Connected sockets and sockets layered over a plain connection both
 * go through a browser-compatible host name check, which closes the socket when the certificate
 * does not name the host. All instances are equal to each other.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EasySSLSocketFactory implements LayeredSocketFactory,
		SocketFactory {

	private SSLContext sslcontext = null;
	private final Context context;

	public EasySSLSocketFactory(Context context) {
		this.context = context;
	}

	/**
	 * Any failure, including key store errors from CertificateTrustManager, is turned into an
	 * IOException that carries only the message.
	 */
	private SSLContext createEasySSLContext() throws IOException {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// No key managers or random source are given, so the provider's defaults apply to
			// both.
			sslContext.init(null,
					new TrustManager[] { new CertificateTrustManager(context) },
					null);
			return sslContext;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getSSLContext() throws IOException {
		// The context is built once. Certificates saved later through a different
		// CertificateTrustManager are not seen by this cached one.
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	/**
	 * @see org.apache.http.conn.scheme.LayeredSocketFactory#connectSocket(java.net.Socket,
	 *      java.lang.String, int, java.net.InetAddress, int,
	 *      org.apache.http.params.HttpParams)
	 */
	@Override
	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress local_address, int local_port, HttpParams params)
			throws IOException {
		// Both timeouts come from the connection parameters, and a value of 0 means no limit.
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remote_address = new InetSocketAddress(host, port);
		SSLSocket sslsock = null;
		if (socket != null) {
			// A socket passed in must already be an SSLSocket, such as one from createSocket().
			sslsock = (SSLSocket) socket;
		} else {
			sslsock = (SSLSocket) createSocket();
		}

		// Binding happens only when a local address or a positive port is given. For example, an
		// address with port -1 becomes port 0, and the system then picks a free port.
		if ((local_address != null) || (local_port > 0)) {
			// we need to bind explicitly
			if (local_port < 0) {
				// no port provided
				local_port = 0; // wildcard bind
			}
			InetSocketAddress local_sockaddr = new InetSocketAddress(
					local_address, local_port);
			sslsock.bind(local_sockaddr);
		}

		sslsock.connect(remote_address, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		// The server's trust check runs during the handshake, and the host name is checked before
		// the socket is returned.
		return verifyHost(host, sslsock);
	}

	/** Checks that the server's certificate names the host; the socket is closed when it does not. */
	private static SSLSocket verifyHost(String host, SSLSocket sslsock) throws IOException {
		try {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
		} catch (IOException e) {
			try {
				// Errors while closing are ignored, so the caller sees the original verification
				// failure.
				sslsock.close();
			} catch (Exception ignore) {
			}
			throw e;
		}
		return sslsock;
	}

	/**
	 * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
	 */
	@Override
	public boolean isSecure(Socket arg0) throws IllegalArgumentException {
		// Every socket from this factory counts as secure, whatever socket is passed.
		return true;
	}

	/**
	 * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
	 */
	@Override
	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// This wraps an existing connected socket in TLS, and the host name check is the same as
		// for direct connections.
		return verifyHost(host, (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host,
				port, autoClose));
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the exact class, so instances with different contexts are equal
		// and subclasses are not.
		return ((obj != null) && obj.getClass().equals(
				EasySSLSocketFactory.class));
	}

	@Override
	public int hashCode() {
		// A fixed per-class hash keeps hashCode consistent with equals.
		return EasySSLSocketFactory.class.hashCode();
	}
}
