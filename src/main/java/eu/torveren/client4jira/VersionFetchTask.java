/*
 * Progress task that collects project versions for the fix-version or affects-version picker of
 * the JQL filter form. The background step picks its projects in this order: only form.projectKey
 * if it is set; otherwise every project in form.projects if there is no project selection;
 * otherwise only the selected ones. It appends each project's versions to one list. A failure
 * reports an error through the form and returns null. On the UI thread an empty list gives a
 * toast, and otherwise the matching selection is prepared and a multi-choice dialog is shown.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonVersion;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class VersionFetchTask extends ProgressTask<List<JsonVersion>> {
    
    final JqlFilterFormEdit form;
    /**
     * The constructor always sets this, so the default never takes effect.
     */
    boolean fixVersion = false;

    /**
     * @param edit 
     * @param ctx
     * @param fixVersion true for fix versions, false for affected versions
     */
    VersionFetchTask(JqlFilterFormEdit edit, Context ctx, boolean fixVersion) {
        super(edit, ctx);
        this.form = edit;
        this.fixVersion = fixVersion;
    }

    @Override
    protected List<JsonVersion> doInBackground(Void... params) {
        try {
            List<JsonVersion> versions = new LinkedList<JsonVersion>();
            if (form.projectKey == null) {
                if (form.selectedProjects == null) {
                    // With no projects loaded and nothing selected the list stays empty, and
                    // onPostExecute then shows the no-data toast.
                    if (form.projects != null) {
                        for (JsonProjectHeader prHead : form.projects) {
                            // One request per project. An exception in any of them abandons the
                            // loop and drops the versions already collected.
                            List<JsonVersion> prVersions = form.jira.getProjectVersions(prHead.key);
                            versions.addAll(prVersions);
                        }
                    }
                } else {
                    // Walks the entries by storage index. keyAt gives the project's position in
                    // form.projects; for example {0:true, 2:false, 3:true} fetches projects 0 and
                    // 3.
                    for (int i = 0; i < form.selectedProjects.size(); i++) {
                        if (form.selectedProjects.valueAt(i)) {
                            // Each selected key must be a valid index into form.projects.
                            JsonProjectHeader prHead = form.projects.get(form.selectedProjects.keyAt(i));
                            List<JsonVersion> prVersions = form.jira.getProjectVersions(prHead.key);
                            versions.addAll(prVersions);
                        }
                    }
                }
            } else {
                List<JsonVersion> prVersions = form.jira.getProjectVersions(form.projectKey);
                versions.addAll(prVersions);
            }
            return versions;
        } catch (IOException e) {
            form.showError(R.string.err_fetch_data, e.getMessage());
            JiraLog.logThrowable(e);
        } catch (UntrustedCertificateException e) {
            form.showError(R.string.err_fetch_data, form.getString(R.string.dlg_unknown_cert));
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<JsonVersion> result) {
        super.onPostExecute(result);
        if (result == null) {
            // the error has already been reported
            return;
        }
        if (result.isEmpty()) {
            Toast.makeText(form.getApplicationContext(), R.string.err_no_data_is_project_selected, Toast.LENGTH_SHORT).show();
        } else {
            if (fixVersion) {
                if (form.fixVersionSelection == null) {
                    form.fixVersionSelection = new SparseBooleanArray();
                    // As with statuses, the selection is built on the first load only and is
                    // seeded from the version values stored on the form.
                    form.restoreSelection(result, form.fixVersionValues, form.fixVersionSelection);
                }
                // Both modes write the same form.versions list, so it holds whichever kind was
                // loaded last.
                form.versions = new LinkedList<JsonVersion>(result);
                form.showMultiChoiceDialog(form.versions, form.fixVersionSelection, R.string.fix_version, R.id.jqlf_fix_version);
            } else {
                if (form.affectsVersionSelection == null) {
                    form.affectsVersionSelection = new SparseBooleanArray();
                    form.restoreSelection(result, form.affectsVersionValues, form.affectsVersionSelection);
                }
                form.versions = new LinkedList<JsonVersion>(result);
                form.showMultiChoiceDialog(form.versions, form.affectsVersionSelection, R.string.affects_version, R.id.jqlf_affects_version);
            }
        }
    }

}
