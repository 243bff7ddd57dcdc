/*
 * Holds the comment's row id from the context menu and the issue id looked up for it. Once the
 * confirm dialog is accepted, onClick starts a DeleteCommentTask for that comment, passing the
 * issue id as the task's argument.
 */
package eu.torveren.client4jira.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.AdapterView;

import eu.torveren.client4jira.task.DeleteCommentTask;

/** Trigger the asynchronous delete */
class DeleteCommentListener implements DialogInterface.OnClickListener {
    final CommentsFragment fragment;
    final Activity activity;
    final AdapterView.AdapterContextMenuInfo menuInfo;
    final long issueId;

    DeleteCommentListener(CommentsFragment commentsFrag, Activity act,
            AdapterView.AdapterContextMenuInfo info, long id) {
        fragment = commentsFrag;
        activity = act;
        menuInfo = info;
        issueId = id;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        new DeleteCommentTask(activity, menuInfo.id).execute(issueId);
    }
}
