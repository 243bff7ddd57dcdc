/*
 * Asks the server to link the current issue with another issue by key, passing a link type name,
 * an optional comment and a notify flag. The reversed flag decides which key is sent first.
 */
package eu.torveren.client4jira.task;

import android.content.Context;

import eu.torveren.client4jira.R;

public class LinkIssueTask extends WriteTask {

    private final String name;
    private final long issueId;
    private final String targetKey;
    private final String comment;
    private final boolean reversed;
    private final boolean notify;

    public LinkIssueTask(final Context context, final String name, final long issueId, final String targetKey, final boolean reversed, final String comment, final boolean notify) {
        super(context);

        this.name = name;
        this.issueId = issueId;
        this.targetKey = targetKey;
        this.comment = comment;
        this.reversed = reversed;
        this.notify = notify;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_link_issue;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_link_issue;
    }

    @Override
    protected void syncItem(final long localId) {
        // localId is not read here, and the current issue's key comes from the inherited issueKey
        // field. When reversed is false it goes before targetKey; when true the two swap, putting
        // the current issue at the other end of the link.
        if (!reversed) {
            jira.createIssueLink(issueId, name, issueKey, targetKey, comment, notify);
        } else {
            jira.createIssueLink(issueId, name, targetKey, issueKey, comment, notify);
        }
    }

}
