/*
 * When an autocomplete suggestion is tapped, copies its JSON "id" and "key" into the
 * IssueLinkDialog's selectedIssueId and selectedKey, which the dialog's save compares with the
 * typed text.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.lib.view.IssueSuggestion;

class IssueLinkItemClickListener implements AdapterView.OnItemClickListener {
	final IssueLinkDialog owner;

	IssueLinkItemClickListener(IssueLinkDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		IssueSuggestion s = owner.issueAdapter.getItem(position);
		owner.selectedIssueId = s.getJson().get("id").getAsLong();
		owner.selectedKey = s.getJson().get("key").getAsString();
	}
}
