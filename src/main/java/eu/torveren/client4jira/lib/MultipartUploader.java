/*
 * Uploads files in one POST, where each map entry becomes a part with its key as the file name and
 * its bytes as the body, and parts are separated by a boundary. HTTPS connections get a TLS
 * context built on CertificateTrustManager. The answer body is read whole and returned as a UTF-8
 * string.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpResponseException;

/**
 * Posts files as multipart/form-data (part name "file") to a Jira attachments URL.
 */
public class MultipartUploader {

	/**
	 * Static, so every upload in the process shares one boundary, taken from the clock in hex when
	 * the class loads.
	 */
	private static final String BOUNDARY = "----client4jira" + Long.toHexString(System.currentTimeMillis());
	private final String url;

	public MultipartUploader(String url) {
		this.url = url;
	}

	/**
	 * Returns the server's JSON answer, or null if it sent none.
	 */
	public String upload(Context context, String authHeader, Map<String, byte[]> files)
			throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Plain HTTP URLs skip this block and use the default connection.
		if (connection instanceof HttpsURLConnection) {
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new CertificateTrustManager(context) }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// Jira refuses attachment uploads without this header (XSRF check).
			connection.setRequestProperty("X-Atlassian-Token", "nocheck");
			// With a null header the request goes out without authorization.
			if (authHeader != null) connection.setRequestProperty("Authorization", authHeader);

			final DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// An empty map still writes the closing boundary, so the body is a multipart with no
			// parts.
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				out.writeBytes("--" + BOUNDARY + "\r\n");
				// The file name line is encoded as UTF-8 by hand, because writeBytes keeps only
				// the low byte of each char and would mangle non-ASCII names.
				out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey() + "\"\r\n").getBytes("UTF-8"));
				out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				out.write(file.getValue());
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + BOUNDARY + "--\r\n");
			out.close();

			final int code = connection.getResponseCode();
			// Only 200 counts as success; any other status, even another 2xx, ends in an
			// HttpResponseException carrying the code and message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(code, connection.getResponseMessage());
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.size() == 0 ? null : body.toString("UTF-8");
		} finally {
			// disconnect runs on every path, including the exceptions thrown above.
			connection.disconnect();
		}
	}
}
