/*
 * Loads the server's priorities in a background task and then shows them in the filter form's
 * multi-choice dialog. doInBackground delegates to fetchPriorities, which asks the form's jira
 * client and returns null after reporting a network or certificate failure through the form.
 * onPostExecute delegates to applyPriorities, which does no more than the base post-execute step
 * on null. On the first successful load the form's selection is created and filled by
 * restoreSelection, and only then is the form's priorities list replaced.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.AbstractJiraJsonObject;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class FetchPrioritiesTask extends ProgressTask<List<JsonPriority>> {

    final JqlFilterFormEdit form;

    protected FetchPrioritiesTask(JqlFilterFormEdit context, Context cx) {
        super(context, cx);
        form = context;
    }

    /**
     * Both failure paths fall through to the null return, which applyPriorities treats as nothing
     * to show.
     */
    protected List<JsonPriority> fetchPriorities(Void... param) {
        try {
            return form.jira.getPriorities();
        } catch (IOException e) {
            form.showError(R.string.err_fetch_data, e.getMessage());
            JiraLog.logThrowable(e);
        } catch (UntrustedCertificateException e) {
            form.showError(R.string.err_fetch_data, form.getString(R.string.dlg_unknown_cert));
        }
        return null;
    }

    protected void applyPriorities(List<JsonPriority> result) {
        // The base post-execute step runs first, whether or not the fetch succeeded.
        super.onPostExecute(result);
        if (result != null) {
            // The selection is built only once, so later loads keep whatever the user already
            // checked instead of restoring it again.
            if (form.selectedPriorities == null) {
                form.selectedPriorities = new SparseBooleanArray();
                form.restoreSelection(result, form.priorities, form.selectedPriorities);
            }
            // Replaced after restoreSelection, which is given the previous list.
            form.priorities = new LinkedList<AbstractJiraJsonObject>(result);
            // The same list and selection objects are handed to the dialog, so its checks write
            // into the form's state.
            form.showMultiChoiceDialog(form.priorities, form.selectedPriorities, R.string.priority, R.id.jqlf_priority);
        }
    }

    @Override
    protected List<JsonPriority> doInBackground(Void... params) {
        return this.fetchPriorities(params);
    }

    @Override
    protected void onPostExecute(List<JsonPriority> result) {
        applyPriorities(result);
    }
}
