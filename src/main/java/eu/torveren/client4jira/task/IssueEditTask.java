/*
 * Applies the transition given by transitionId to each issue the WriteTask base hands to syncItem,
 * treating any HTTP status other than 204 as a failure of that item. The constructor sets the base
 * class's refreshOnSuccess flag. When the overall result is 0, the issue-edit usage counter is
 * incremented.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.OperationApplicationException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;

import org.apache.http.HttpStatus;

public class IssueEditTask extends WriteTask {

   private final String transitionId;

   public IssueEditTask(Activity context, int reboot, String transitionId) {
      super(context, reboot);

      this.transitionId = transitionId;
      refreshOnSuccess = true;
   }

   @Override protected int getProgressDialogMessage() {
      return R.string.msg_updating_issues;
   }

   @Override protected int getProgressDialogPluralMessage() {
      return R.plurals.updating_issues;
   }

   @Override protected int getErrorMessageId() {
      return R.string.err_issue_edit;
   }

   int resultCode;

   /**
    * resultCode here holds the HTTP status of the latest update call, not the task result code
    * later passed to onPostExecute.
    */
   @Override protected void syncItem(long id) throws OperationApplicationException {
      resultCode = jira.updateIssue(issueKey, transitionId);
      JiraLog.debug("Result of transition: ", resultCode);

      if (resultCode != HttpStatus.SC_NO_CONTENT) {
         throw new OperationApplicationException();
      }
   }

   @Override protected void onPostExecute(Integer resultCode) {
      if (resultCode == 0) {
         AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_issue_edit);
      }
      super.onPostExecute(resultCode);
   }
}
