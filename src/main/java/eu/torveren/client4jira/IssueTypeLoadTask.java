/*
 * Fetches the server's issue types in the background and then shows them in the filter form's
 * multi-choice dialog. onPostExecute passes the result to showIssueTypes, which sets up the
 * selection on first use, stores a copy of the list on the form and opens the dialog.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the list of issue types from the server.
 */
class IssueTypeLoadTask extends ProgressTask<List<JsonIssueType>> {
	final JqlFilterFormEdit form;
	
	protected IssueTypeLoadTask( final JqlFilterFormEdit form, final Context context ) {
		super( form, context );
		this.form = form;
	}

	@Override
	protected List<JsonIssueType> doInBackground( Void... params ) {
		return loadIssueTypes( params );
	}
	
	/**
	 * Returns null after reporting an I/O or certificate failure on the form; showIssueTypes reads
	 * that null as the sign to skip the dialog.
	 */
	protected List<JsonIssueType> loadIssueTypes( Void... params ) {
		try {
			return form.jira.getIssueTypes();
		} catch (IOException e) {
			form.showError( R.string.err_fetch_data, e.getMessage() );
			JiraLog.logThrowable( e );
		} catch (UntrustedCertificateException e) {
			form.showError( R.string.err_fetch_data, form.getString( R.string.dlg_unknown_cert ) );
		}
		return null;
	}

	@Override
	protected void onPostExecute( List<JsonIssueType> result ) {
		showIssueTypes( result );
	}

	protected void showIssueTypes( List<JsonIssueType> result ) {
		super.onPostExecute( result );
		// The progress indicator is switched off before the null check, so it also clears when the
		// fetch failed.
		form.setProgressBarIndeterminateVisibility( false );
		if (result != null) {
			if (form.selectedIssueTypes == null) {
				form.selectedIssueTypes = new SparseBooleanArray();
				// restoreSelection gets the previously loaded list, which is replaced only after
				// this call.
				form.restoreSelection( result, form.issueTypes, form.selectedIssueTypes );
			}
			// defensive copy of the loaded list
			form.issueTypes = new LinkedList<JsonIssueType>( result );
			form.showMultiChoiceDialog(form.issueTypes, form.selectedIssueTypes, R.string.issue_type, R.id.jqlf_issue_type);
		}
	}

}
