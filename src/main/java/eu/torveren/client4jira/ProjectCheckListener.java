/*
 * Shows or hides a filter section as its checkbox changes. For the project section on a form with
 * no fixed project, it also points the user search at a URL limited to the chosen projects.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.CompoundButton;

import eu.torveren.client4jira.json.JsonProjectHeader;

class ProjectCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	private final View container;
	final JqlFilterFormEdit form;

	ProjectCheckListener(final JqlFilterFormEdit form, final int view) {
		this.form = form;
		container = form.findViewById( view );
	}

	@Override
	public void onCheckedChanged( CompoundButton btn, boolean checked ) {
		container.setVisibility( checked ? View.VISIBLE : View.GONE );
		// When checked with projects chosen, user search covers only those projects; when
		// unchecked, it reverts to the general user search.
		if (form.projectKey == null && container.getId() == R.id.jqlf_project) {
			if (checked) {
				if (form.selectedProjects != null) {
					StringBuilder buf = new StringBuilder();
					for (int i = 0; i < form.selectedProjects.size(); ++i) {
						if (form.selectedProjects.valueAt(i)) {
							JsonProjectHeader prj = form.projects.get( form.selectedProjects.keyAt( i ) );
							buf.append( prj.key ).append( "," );
						}
					}
					if (buf.length() > 0) {
						// Drops the trailing comma, so keys A and B turn "A,B," into "A,B"; spaces
						// are stripped when the URL is built.
						buf.delete( buf.length() - 1, buf.length() );
						form.userSearch.setUrl(
								"user/assignable/multiProjectSearch?projectKeys="
										+ buf.toString().replaceAll( " ", "" )
										+ "&username=" );
					} else {
						form.userSearch.setUrl( "user/search?username=" );
					}
				}
			} else {
				form.userSearch.setUrl( "user/search?username=" );
			}
		}
	}

}
