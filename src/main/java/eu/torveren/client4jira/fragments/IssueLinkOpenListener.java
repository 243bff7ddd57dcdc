/*
 * On click, opens an issue link. It passes the fragment's issue id, read at click time, together
 * with the link id fixed at construction.
 */
package eu.torveren.client4jira.fragments;

import android.view.View;

import eu.torveren.client4jira.lib.AppUtils;

class IssueLinkOpenListener implements View.OnClickListener {
    final IssueDetailFragment fragment;
    private final long id;

    IssueLinkOpenListener(IssueDetailFragment fragment, long id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openIssueLink(this.fragment.getActivity(), this.fragment.issueId, this.id);
    }
}
