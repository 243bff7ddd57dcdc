package eu.torveren.client4jira.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.UrlCatcher;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.TaskCallback;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the given JIRA issues and creates local records. If started by a UrlCatcher, it also
 * passes the loaded issues to it.
 */
public class FetchIssuesTask extends AsyncTask<String, Void, List<Long>> {

    /**
     * The activity that displays progress and the activity the loaded details of which are shown.
     */
    final Activity activity;

    /**
     * The JIRA account active on this progress.
     */
    private final long accountId;

    /**
     * Start time in milliseconds, used only for the duration log.
     */
    private long start;

    /**
     * Error code of the tasks below:
     * <ul>
     * <li>0: so far so good</li>
     * <li>2: internal error</li>
     * <li>3: wrong certificate</li>
     * </ul>
     */
    private int resultCode = 0;
    private String errorMessage = null;
    X509Certificate[] wrongCerts;

    /**
     * Constructor.
     *
     * @param activity the parent activity that displays this task (for progress display)
     * @param accountId the identifier of the active JIRA account
     */
    public FetchIssuesTask(final Activity activity, final long accountId) {
        this.activity = activity;
        this.accountId = accountId;
    }

    /**
     * Records the start time.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        start = System.currentTimeMillis();
    }

    @Override
    protected List<Long> doInBackground(final String... parameters) {
        return fetchIssues(parameters);
    }

    @Override
    protected void onPostExecute(final List<Long> columnIds) {
        showResult(columnIds);
    }

    /**
     * Fetches the issues and relevant related data from JIRA.
     *
     * @param parameters A variable number (can be only one) of issue keys to fetch
     *
     * @return the local IDs of the saved issues
     */
    protected List<Long> fetchIssues(final String... parameters) {
        JiraRestClient jira = AppUtils.loadAccount(activity, activity.getContentResolver(), accountId);
        List<Long> columnIds = new LinkedList<Long>();

        IssueSyncer syncer = new IssueSyncer(activity, accountId);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean downloadPickers = sharedPrefs.getBoolean(
                activity.getString(R.string.pk_jira_download_related_issues), false);
        boolean downloadChangelog = sharedPrefs.getBoolean(
                activity.getString(R.string.pk_sync_issue_changelog), false);
        boolean downloadWatchers = sharedPrefs.getBoolean(
                activity.getString(R.string.pk_sync_issue_watchers), false);

        // Each key is tried independently; a failure sets the result code and message but the loop
        // continues, so the last failure wins and successfully saved IDs are still returned.
        for (String key : parameters) {
            try {
                JsonIssue jsonIssue = jira.getIssue(key, downloadChangelog);
                // The ID is added right after saving the issue, so a later watcher or worklog
                // failure still leaves it in the list.
                columnIds.add(syncer.saveIssue(jsonIssue));
                if (downloadWatchers && jsonIssue.fields.watches.watchCount > 0
                        && jsonIssue.fields.watches.watchers == null) {
                    syncer.saveWatchers(jira.getWatchers(jsonIssue.key));
                }
                syncer.saveWorklogs(jira, jsonIssue);
                if (downloadPickers) {
                    syncer.syncRelatedIssues(activity, jira);
                }
            } catch (UntrustedCertificateException ucex) {
                wrongCerts = ucex.getCertificates();
                resultCode = 3;
            } catch (Exception ex) {
                resultCode = 2;
                errorMessage = ex.getMessage();
            }
        }

        return columnIds;
    }

    /**
     * Updates the UI according to the result of HTTP call.
     *
     * @param columnIds the local IDs of the saved issues
     */
    protected void showResult(final List<Long> columnIds) {
        // Called from onPostExecute, on the UI thread.
        super.onPostExecute(columnIds);
        if (activity instanceof DrawerActivity) {
            ((DrawerActivity) activity).hideProgress();
        }
        activity.setProgressBarIndeterminateVisibility(false);
        if (resultCode == 0) {
            if (activity instanceof TaskCallback) {
                ((TaskCallback) activity).onTaskSucceeded();
            }
            if (activity instanceof UrlCatcher) {
                ((UrlCatcher) activity).openIssue(columnIds);
            }
        } else {
            if (activity instanceof TaskCallback) {
                ((TaskCallback) activity).showError(R.string.err_issue_info, errorMessage);
            } else {
                // Without a TaskCallback the error is toasted, adding the detail on a new line
                // when present.
                String message = activity.getString(R.string.err_issue_info) +
                        (errorMessage == null ? "" : "\r\n" + errorMessage);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            // The dialog names the issuer of the first certificate, dropping everything up to the
            // first comma of its DN; without a comma the whole name is kept.
            if (resultCode == 3 && wrongCerts != null) {
                String certIssuer = wrongCerts[0].getIssuerDN().getName();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dlg_unknown_cert);
                builder.setMessage(activity.getString(R.string.dlg_unknown_cert_msg,
                        certIssuer.substring(certIssuer.indexOf(",") + 1).trim()));
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new CertAcceptListener(this));
                builder.create().show();
            }
        }
        JiraLog.debug(getClass().getSimpleName(), " finished in: ",
                System.currentTimeMillis() - start, " ms");
    }

}
