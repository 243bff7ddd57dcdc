/*
 * Loads the server's resolutions in a background task and then presents them in the filter form's
 * multi-choice dialog. doInBackground hands off to fetchResolutions, which queries the form's jira
 * client; an I/O error or an untrusted certificate is shown through the form and yields null.
 * onPostExecute hands off to applyResolutions, which runs the base post-execute step and ignores a
 * null result. The selection array is created and restored from the old resolutions list only when
 * none exists, and the list is replaced after that.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.AbstractJiraJsonObject;
import eu.torveren.client4jira.json.JsonResolution;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class FetchResolutionsTask extends ProgressTask<List<JsonResolution>> {
    final JqlFilterFormEdit form;

    protected FetchResolutionsTask(JqlFilterFormEdit context, Context cx) {
        super(context, cx);
        form = context;
    }

    /**
     * Each caught failure is reported and then falls through to the null return, which ends the
     * flow in applyResolutions.
     */
    protected List<JsonResolution> fetchResolutions(Void... param) {
        try {
            return form.jira.getResolutions();
        } catch (IOException e) {
            form.showError(R.string.err_fetch_data, e.getMessage());
            JiraLog.logThrowable(e);
        } catch (UntrustedCertificateException e) {
            form.showError(R.string.err_fetch_data, form.getString(R.string.dlg_unknown_cert));
        }
        return null;
    }

    protected void applyResolutions(List<JsonResolution> result) {
        // The base post-execute step runs first, regardless of the outcome.
        super.onPostExecute(result);
        if (result != null) {
            // Restoring happens only for a missing selection, so a reload never overwrites checks
            // the user already made.
            if (form.selectedResolutions == null) {
                form.selectedResolutions = new SparseBooleanArray();
                form.restoreSelection(result, form.resolutions, form.selectedResolutions);
            }
            // The old list is passed to restoreSelection before it is replaced here.
            form.resolutions = new LinkedList<AbstractJiraJsonObject>(result);
            // The dialog works on the form's own list and selection objects, so any choices are
            // stored in the form.
            form.showMultiChoiceDialog(form.resolutions, form.selectedResolutions, R.string.resolution, R.id.jqlf_resolution);
        }
    }

    @Override
    protected List<JsonResolution> doInBackground(Void... params) {
        return this.fetchResolutions(params);
    }

    @Override
    protected void onPostExecute(List<JsonResolution> result) {
        applyResolutions(result);
    }
}
