/*
 * Progress task that loads Jira statuses in the background and opens the status multi-choice
 * dialog on the form. On IOException or an untrusted certificate it reports an error through the
 * form and returns null, and onPostExecute then does nothing. On success it builds the status
 * selection on the first load only, keeps a copy of the list in form.statuses, and shows the
 * dialog bound to that list and selection.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class StatusFetchTask extends ProgressTask<List<JsonStatus>> {

    final JqlFilterFormEdit form;

    StatusFetchTask(JqlFilterFormEdit edit, Context ctx) {
        super(edit, ctx);
        this.form = edit;
    }

    @Override
    protected List<JsonStatus> doInBackground(Void... params) {
        try {
            List<JsonStatus> statii = form.jira.getStatuses();
            return statii;
        } catch (IOException e) {
            form.showError(R.string.err_fetch_data, e.getMessage());
            JiraLog.logThrowable(e);
        } catch (UntrustedCertificateException e) {
            form.showError(R.string.err_fetch_data, form.getString(R.string.dlg_unknown_cert));
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<JsonStatus> result) {
        super.onPostExecute(result);
        if (result != null) {
            // The selection is created once, so later loads keep the ticks the user already set.
            if (form.statusSelection == null) {
                form.statusSelection = new SparseBooleanArray();
                // Runs before form.statuses is replaced below, so it receives the previously held
                // list.
                form.restoreSelection(result, form.statuses, form.statusSelection);
            }
            form.statuses = new LinkedList<JsonStatus>(result);
            form.showMultiChoiceDialog(form.statuses, form.statusSelection, R.string.status, R.id.jqlf_status);
        }
    }

}
