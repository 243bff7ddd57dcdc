/*
 * On click, opens the attachment whose id was given at construction, through
 * AppUtils.openAttachment with the fragment's current activity.
 */
package eu.torveren.client4jira.fragments;

import android.view.View;

import eu.torveren.client4jira.lib.AppUtils;

class IssueOpenListener implements View.OnClickListener {
    final IssueDetailFragment fragment;
    private final long id;

    IssueOpenListener(IssueDetailFragment fragment, long id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openAttachment(this.fragment.getActivity(), this.id);
    }
}
