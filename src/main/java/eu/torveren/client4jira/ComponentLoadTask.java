/*
 * Fetches issue components in the background and then presents them in the filter form's
 * multi-choice dialog. doInBackground gathers components project by project, and onPostExecute
 * hands the list to showComponents. showComponents sets up the selection on first use, stores a
 * copy of the list on the form and opens the dialog. The form's project key, project list,
 * component list and selection arrays are shared state that is read here and written back.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import eu.torveren.client4jira.json.JsonComponent;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the available issue components for the project(s) selected by
 * the user.
 */
class ComponentLoadTask extends ProgressTask<List<JsonComponent>> {
	final JqlFilterFormEdit form;
	
	protected ComponentLoadTask( final JqlFilterFormEdit form,
			final Context context ) {
		super( form, context );
		this.form = form;
	}

	/**
	 * Picks where the project keys come from: a fixed project key wins. Without one, only the
	 * checked entries of the selection are used, and with no selection yet, every loaded project
	 * is used. A fetch error is reported on the form, and the components gathered before it are
	 * still returned, so the result is never null.
	 */
	protected List<JsonComponent> loadComponents( Void... arg0 ) {
		List<JsonComponent> components = new java.util.LinkedList<>();
		try {
			if (form.projectKey == null) {
				if (form.selectedProjects == null) {
					if (form.projects != null) {
						for (JsonProjectHeader proj : form.projects) {
							components.addAll( form.jira.getProjectComponents( proj.key ) );
						}
					}
				} else {
					// selectedProjects maps a position in form.projects to its checked state; for
					// example, entries {0:true, 2:false, 3:true} fetch the components of projects
					// 0 and 3 only.
					for ( int i = 0; i < form.selectedProjects.size(); ++i ) {
						if ( form.selectedProjects.valueAt( i ) ) {
							JsonProjectHeader proj = form.projects.get( form.selectedProjects.keyAt( i ) );
							components.addAll( form.jira.getProjectComponents( proj.key ) );
						}
					}
				}
			} else {
				components.addAll( form.jira.getProjectComponents( form.projectKey ) );
			}
		} catch (IOException e) {
			form.showError( R.string.err_fetch_data, e.getMessage() );
			JiraLog.logThrowable( e );
		} catch (UntrustedCertificateException e) {
			form.showError( R.string.err_fetch_data, form.getString( R.string.dlg_unknown_cert ) );
		}
		return components;
	}
	
	@Override
	protected List<JsonComponent> doInBackground( Void... params ) {
		return loadComponents( params );
	}

	protected void showComponents( List<JsonComponent> result ) {
		super.onPostExecute( result );
		// An empty list, whether nothing matched or the fetch failed at once, shows a short toast
		// instead of the dialog.
		if (result.isEmpty()) {
			Toast.makeText( form.getApplicationContext(),
					R.string.err_no_data_is_project_selected,
					Toast.LENGTH_SHORT ).
					show();
		} else {
			// The selection is built only on the first non-empty load, and restoreSelection gets
			// the previous component list because that list is replaced only on the next line.
			if (form.selectedComponents == null) {
				form.selectedComponents = new SparseBooleanArray();
				form.restoreSelection( result, form.components, form.selectedComponents );
			}
			// defensive copy of the loaded list
			form.components = new LinkedList<JsonComponent>( result );
			form.showMultiChoiceDialog(form.components, form.selectedComponents, R.string.components, R.id.jqlf_component);
		}
	}
	
	@Override
	protected void onPostExecute( List<JsonComponent> result ) {
		showComponents( result );
	}
}
