/*
 * Loads the server's project headers in a background task and then offers them in the filter
 * form's multi-choice dialog. doInBackground calls fetchProjects, which asks the form's jira
 * client and, on an I/O or untrusted certificate error, reports it through the form and returns
 * null. onPostExecute calls applyProjects, which runs the base post-execute step and stops there
 * on null. A selection is created and restored from the previous projects list only the first
 * time, and the list is replaced afterwards.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class FetchProjectsTask extends ProgressTask<List<JsonProjectHeader>> {
    final JqlFilterFormEdit form;

    protected FetchProjectsTask(JqlFilterFormEdit context, Context cx) {
        super(context, cx);
        form = context;
    }

    /**
     * Both caught failures end in the null return, which applyProjects skips.
     */
    protected List<JsonProjectHeader> fetchProjects(Void... param) {
        try {
            return form.jira.getProjects();
        } catch (IOException e) {
            form.showError(R.string.err_fetch_data, e.getMessage());
            JiraLog.logThrowable(e);
        } catch (UntrustedCertificateException e) {
            form.showError(R.string.err_fetch_data, form.getString(R.string.dlg_unknown_cert));
        }
        return null;
    }

    protected void applyProjects(List<JsonProjectHeader> result) {
        // The base post-execute step runs before the null check, so it happens on failure too.
        super.onPostExecute(result);
        if (result != null) {
            // A selection that already exists is kept, so checks made in an earlier dialog survive
            // a reload.
            if (form.selectedProjects == null) {
                form.selectedProjects = new SparseBooleanArray();
                form.restoreSelection(result, form.projects, form.selectedProjects);
            }
            // The old list is passed to restoreSelection before it is replaced here.
            form.projects = new LinkedList<JsonProjectHeader>(result);
            // The dialog gets the form's own list and selection, so choices land directly in the
            // form.
            form.showMultiChoiceDialog(form.projects, form.selectedProjects, R.string.project, R.id.jqlf_project);
        }
    }

    @Override
    protected List<JsonProjectHeader> doInBackground(Void... params) {
        return this.fetchProjects(params);
    }

    @Override
    protected void onPostExecute(List<JsonProjectHeader> result) {
        applyProjects(result);
    }
}
