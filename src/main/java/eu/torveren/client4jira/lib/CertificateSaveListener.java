/*
 * Dialog click handler that passes the certificate chain it was built with to a new
 * CertificateTrustManager for saving.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;
import android.content.DialogInterface;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * "Yes" of the unknown-certificate dialog: stores the chain so later connections accept it.
 */
class CertificateSaveListener implements DialogInterface.OnClickListener {
    final Context context;
    final X509Certificate[] certificates;

    CertificateSaveListener(Context context, X509Certificate[] certificates) {
        this.context = context;
        this.certificates = certificates;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The button index is not checked, so this listener belongs only on the accepting
            // button; a save failure is only logged, and the chain stays unsaved.
            new CertificateTrustManager(context).saveCertificates(certificates);
        } catch (NoSuchAlgorithmException e) {
            JiraLog.logThrowable(e);
        } catch (KeyStoreException e) {
            JiraLog.logThrowable(e);
        } catch (CertificateException e) {
            JiraLog.logThrowable(e);
        }
    }
}
