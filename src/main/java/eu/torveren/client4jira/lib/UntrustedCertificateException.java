/*
 * Signals that a server chain failed both trust checks, and keeps the rejected chain so a caller
 * can read it.
 */
package eu.torveren.client4jira.lib;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class UntrustedCertificateException extends CertificateException {
	private X509Certificate[] certificates;

	public UntrustedCertificateException(X509Certificate[] certificates) {
		this.certificates = certificates;
	}

	public X509Certificate[] getCertificates() {
		return this.certificates;
	}
}
