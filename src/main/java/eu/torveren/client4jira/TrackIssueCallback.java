/*
 * Passes load events on to the tracked issue: when a load starts it calls finishTracking(true),
 * and when a load finishes it submits the work log.
 */
package eu.torveren.client4jira;

class TrackIssueCallback implements eu.torveren.client4jira.lib.LoadListener {

    final TrackIssue issue;

    TrackIssueCallback(TrackIssue issue) {
        this.issue = issue;
    }

    @Override
    public void onLoadStarted() {
        issue.finishTracking(true);
    }

    @Override
    public void onLoadFinished() {
        issue.submitWorklog();
    }

    @Override
    public void onLoadFailed() {
    }
}
