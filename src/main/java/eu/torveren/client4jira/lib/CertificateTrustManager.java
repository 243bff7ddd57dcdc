/*
 * Trust checks for server certificates run against the platform's default trust store first, and
 * then against a key store file of certificates saved by the app. The constructor loads that key
 * store through initKeyStore, which builds appTrustManager, and then takes the first default trust
 * manager. checkServerTrusted throws UntrustedCertificateException with the rejected chain.
 * saveCertificates adds that chain to the key store, rebuilds appTrustManager and writes the file,
 * so later checks on this instance accept it.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager {
	private final Context context;
	private File keyStoreFile;
	private KeyStore keyStore;
	private X509TrustManager appTrustManager;
	private X509TrustManager defaultTrustManager = null;

	public CertificateTrustManager(Context context)
			throws KeyStoreException, NoSuchAlgorithmException {

		this.context = context;
		// The key store has to be loaded before the default factory is set up, because
		// initKeyStore builds the fallback trust manager that checkServerTrusted relies on.
		initKeyStore();

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// A null key store makes the factory use the platform's default trusted certificates.
		tmf.init((KeyStore) null);

		TrustManager[] trustManagers = tmf.getTrustManagers();
		if (trustManagers.length == 0)
			throw new NoSuchAlgorithmException("no trust manager found");
		this.defaultTrustManager = (X509TrustManager) trustManagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Client certificates are checked only against the default store; saved certificates play
		// no part here.
		this.defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws UntrustedCertificateException {
		try {
			this.defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// fall back to the certificates stored in the app key store
			try {
				// This runs only when the default store rejects the chain, so a certificate signed
				// by a public authority never reaches the app store.
				this.appTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e1) {
				// The chain travels inside the exception so a caller can get it back and pass it
				// to saveCertificates.
				throw new UntrustedCertificateException(chain);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Only the default store's issuers are reported; certificates saved by the app are not
		// listed.
		return this.defaultTrustManager.getAcceptedIssuers();
	}

	private void initKeyStore() throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance("X509");

		// The file sits in the app's cache directory and is read once per instance.
		this.keyStoreFile = new File(this.context.getCacheDir() + File.separator + "KeyStore.bks");
		this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream keyStoreInputStream = null;
		try {
			// When the file does not exist yet, the stream stays null and load(null, ...) creates
			// an empty key store.
			keyStoreInputStream = new FileInputStream(keyStoreFile);
		} catch (FileNotFoundException e) {
			// no such file yet, an empty key store is loaded
		}

		try {
            this.keyStore.load(keyStoreInputStream, "".toCharArray());
        } catch (IOException e) {
			JiraLog.errorWithThrowable("KeyStore IOException while initializing TrustManagerFactory ", e);
            // A key store that could not be read is dropped, and saveCertificates later refuses to
            // store into it.
            this.keyStore = null;
        } catch (CertificateException e) {
			JiraLog.errorWithThrowable("KeyStore CertificateException while initializing TrustManagerFactory ", e);
            this.keyStore = null;
        } finally {
            if (keyStoreInputStream != null) {
                try {
					keyStoreInputStream.close();
				} catch (IOException e) {
					JiraLog.errorWithThrowable("KeyStore CertificateException while initializing TrustManagerFactory ", e);
				}
            }
        }

		// The app trust manager trusts only what this key store holds; when keyStore is null, the
		// factory falls back to the platform defaults.
		tmf.init(this.keyStore);

		TrustManager[] tms = tmf.getTrustManagers();
		if (tms != null) {
			for (TrustManager tm : tms) {
				if (tm instanceof X509TrustManager) {
					// The first X509TrustManager the factory returns is used, and the others are
					// ignored.
					this.appTrustManager = (X509TrustManager) tm;
					break;
				}
			}
		}
	}

	public void saveCertificates(X509Certificate[] chain) throws CertificateException {
		if (this.keyStore == null) {
			JiraLog.error("Cannot save certificate, ks is null");
			return;
		}

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

			for (X509Certificate crt : chain) {
				// The alias is the subject name string, so a new certificate with the same subject
				// replaces the stored entry.
				this.keyStore.setCertificateEntry(crt.getSubjectDN().toString(), crt);
			}

			// The factory is rebuilt from the updated store so the new certificates take effect on
			// this instance right away.
			tmf.init(this.keyStore);
			TrustManager[] tms = tmf.getTrustManagers();
			if (tms != null) {
				for (TrustManager tm : tms) {
					if (tm instanceof X509TrustManager) {
						this.appTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			}

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(this.keyStoreFile);
				// The in-memory store is already updated at this point, so if the write fails the
				// certificates stay trusted until the instance is gone but are not kept on disk.
				this.keyStore.store(out, "".toCharArray());
				out.close();
			} catch (FileNotFoundException e) {
				throw new CertificateException("Unable to write KeyStore: " + e.getMessage());
			} catch (java.security.cert.CertificateException e) {
				throw new CertificateException("Unable to write KeyStore: " + e.getMessage());
			} catch (IOException e) {
				throw new CertificateException("Unable to write KeyStore: " + e.getMessage());
			}
		} catch (NoSuchAlgorithmException e) {
			// Algorithm and key store errors are only logged; the caller gets no exception for
			// them.
			JiraLog.errorWithThrowable("Unable to get X509 Trust Manager ", e);
		} catch (KeyStoreException e) {
			JiraLog.errorWithThrowable("Key Store exception while initializing TrustManagerFactory ", e);
		}
	}
}
