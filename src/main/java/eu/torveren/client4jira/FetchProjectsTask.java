package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Same flow as the priorities task, applied to projects.
 */
class FetchProjectsTask extends ProgressTask {
    final JqlFilterFormEdit form;

    protected FetchProjectsTask(JqlFilterFormEdit context, Context cx) {
        super(context, cx);
        form = context;
    }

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
        super.onPostExecute(result);
        if (result != null) {
            // Selection state is built only on the first load, so a refresh keeps what the user
            // picked.
            if (form.selectedProjects == null) {
                form.selectedProjects = new SparseBooleanArray();
                JqlFilterFormEdit.initSelectedStates(form, result, form.projects, form.selectedProjects);
            }
            // The old list is passed to initSelectedStates before it is replaced here.
            form.projects = new LinkedList<IdHolder>(result);
            JqlFilterFormEdit.populateFilterList(form, form.projects, form.selectedProjects, R.string.project, R.id.jqlf_project);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.fetchProjects((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        applyProjects((List<JsonProjectHeader>) result);
    }
}
