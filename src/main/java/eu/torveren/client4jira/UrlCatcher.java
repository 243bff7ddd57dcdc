/*
 * Screen for an incoming link. Each start posts a UrlCatchLoader to the main looper, passing this
 * activity as both context and TaskCallback. openIssue takes a list whose first element is an
 * issue row id, looks up that issue's project and opens IssueView. Errors replace the progress bar
 * and status message with an inline error panel. addServer builds a server base from the incoming
 * URI and opens AccountSetup with it.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.TaskCallback;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.IssueTable;

import java.util.List;

public class UrlCatcher extends DrawerActivity implements TaskCallback {

    /**
     * Passed to IssueView as account_id; this class never assigns it after construction.
     */
    long accountId = 0;
    /**
     * Set by openIssue only when the issue row is found, so a previous value can remain otherwise.
     */
    long projectId = 0;
    long issueId = 0;

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.url_catcher;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSubtitle(R.string.ttl_url_catch);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.getAnalyticsTracker().startSession(this);
        // Posting defers the loader until after onStart returns, and it runs again on every start.
        new Handler(Looper.getMainLooper()).post(new UrlCatchLoader(this, this));
    }

    public void addServer(View v) {
        Intent intent = new Intent(this, AccountSetup.class);
        Uri uri = getIntent().getData();

        // Builds scheme, "://" and host, and adds ":" and the port only when the URI names one;
        // getPort returns -1 when it does not.
        intent.putExtra("SERVER", uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
        startActivity(intent);
    }

    @Override
    public void showErrorMessageResource(int messageResId) {
        findViewById(R.id.url_catch_progressBar).setVisibility(View.GONE);
        findViewById(R.id.url_catch_msg).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.msg_error)).setText(messageResId);
        View err1 = findViewById(R.id.msg_error1);
        err1.setVisibility(View.GONE);
        View errview = findViewById(R.id.msg_error_inline);
        errview.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(int baseMessage, String addinfo) {
        findViewById(R.id.url_catch_progressBar).setVisibility(View.GONE);
        findViewById(R.id.url_catch_msg).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.msg_error)).setText(baseMessage);
        View err1 = findViewById(R.id.msg_error1);
        // A null addinfo hides the secondary line instead of showing empty text.
        if (addinfo == null) {
            err1.setVisibility(View.GONE);
        } else {
            err1.setVisibility(View.VISIBLE);
            ((TextView) err1).setText(addinfo);
        }
        View errview = findViewById(R.id.msg_error_inline);
        errview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskSucceeded() {
        findViewById(R.id.msg_error_inline).setVisibility(View.GONE);
    }

    @Override
    public void dismissMessage(View v) {
        // A null view is ignored; otherwise hiding is posted to the main looper.
        if (v != null) {
            new Handler(Looper.getMainLooper()).post(new HideViewRunnable(this, v));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.getAnalyticsTracker().stopSession(this);
    }

    /**
     * An empty list makes get(0) throw and a null element fails on unboxing; both land in the
     * catch and show the same error as an id of 0 or below. The local issueId shadows the field,
     * which this method leaves unchanged.
     */
    public void openIssue(List<Long> issueKeyHolder) {
        try {
            long issueId = issueKeyHolder.get(0);
            if (issueId > 0) {
                Cursor cr = this.getContentResolver().query(
                        ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
                        new String[]{"project_id"}, null, null, null);
                if (cr.moveToFirst()) {
                    projectId = cr.getLong(0);
                }
                cr.close();

                Intent intent = new Intent(this, IssueView.class);
                intent.putExtra("account_id", accountId);
                // project_id is added only when positive, so IssueView gets no project extra for
                // an issue whose row was missing.
                if (projectId > 0) {
                    intent.putExtra("project_id", projectId);
                }
                intent.putExtra("id", issueId);
                this.startActivity(intent);
            } else {
                showErrorMessageResource(R.string.err_issue_info);
            }
        } catch (Exception e) {
            showErrorMessageResource(R.string.err_issue_info);
        }
    }
}
