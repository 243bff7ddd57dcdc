/*
 * Handles the positive button of the unknown-certificate dialog by storing the owning
 * FetchIssuesTask's rejected certificates. They are kept through CertificateTrustManager, bound to
 * the task's activity.
 */
package eu.torveren.client4jira.task;

import android.content.DialogInterface;

import eu.torveren.client4jira.lib.CertificateTrustManager;
import eu.torveren.client4jira.lib.JiraLog;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

class CertAcceptListener implements DialogInterface.OnClickListener {

    final FetchIssuesTask owner;

    CertAcceptListener(final FetchIssuesTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        try {
            // wrongCerts is read at click time, after fetchIssues filled it; the three checked
            // exceptions are only logged, so the user gets no feedback.
            new CertificateTrustManager(owner.activity).saveCertificates(owner.wrongCerts);
        } catch (NoSuchAlgorithmException nsae) {
            JiraLog.logThrowable(nsae);
        } catch (KeyStoreException e1) {
            JiraLog.logThrowable(e1);
        } catch (CertificateException e2) {
            JiraLog.logThrowable(e2);
        }
    }
}
