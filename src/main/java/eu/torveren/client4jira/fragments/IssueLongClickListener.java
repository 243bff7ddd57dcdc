/*
 * Starts the fragment's multi-choice action mode on a long press when none is active, stores it in
 * the fragment and marks the pressed view selected; if a mode already exists, the press is not
 * consumed.
 */
package eu.torveren.client4jira.fragments;

import android.view.View;

class IssueLongClickListener implements View.OnLongClickListener {

    final IssuesListFragment issuesFragment;

    IssueLongClickListener(IssuesListFragment fragment) {
        issuesFragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        if (issuesFragment.actionMode == null) {
            issuesFragment.actionMode =
                    issuesFragment.getActivity().startActionMode(issuesFragment.multiChoiceListener);
            v.setSelected(true);
            return true;
        } else {
            return false;
        }
    }

}
