/*
 * On click, opens an issue by passing the fragment's current activity and the id fixed at
 * construction to AppUtils.openIssue.
 */
package eu.torveren.client4jira.fragments;

import android.view.View;

import eu.torveren.client4jira.lib.AppUtils;

class IssueBrowseListener implements View.OnClickListener {
    final IssueDetailFragment fragment;
    private final long id;

    IssueBrowseListener(IssueDetailFragment fragment, long id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openIssue(this.fragment.getActivity(), this.id);
    }
}
