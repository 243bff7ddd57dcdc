/*
 * Deletes one issue on the server and then removes its local row, as the per-item step of an
 * IssueSyncTask. After a successful run it closes an IssueView screen or calls
 * showDetailFragment(0L) on an IssueList.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.OperationApplicationException;

import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.SqlUtils;

import org.apache.http.HttpStatus;

public class DeleteIssuesTask extends IssueSyncTask {

   Long issueId = null;

   public DeleteIssuesTask(Activity context) {
      super(context);
   }

   public DeleteIssuesTask(Activity context, long id) {
      super(context);
      issueId = id;
   }

   /**
    * The local delete runs only after the server answers 204 No Content. Any other status throws,
    * so a failed remote delete leaves the local row in place. The issue is addressed by the
    * issueKey held in the base class.
    */
   @Override protected void syncItem(long id) throws OperationApplicationException {
      int result;
      result = jira.deleteIssue(issueKey);

      if (result != HttpStatus.SC_NO_CONTENT) {
         throw new OperationApplicationException();
      }

      // delete locally
      contentResolver.delete(IssueTable.CONTENT_URI,
         "_id=?", SqlUtils.idArgs(id));
   }

   @Override protected void onPostExecute(Integer resultCode) {
      super.onPostExecute(resultCode);
      // Only a result of 0 closes or clears the view; any other code leaves the screen as it is.
      if (resultCode == 0) {
         if (getContext() instanceof IssueView) {
            ((Activity) getContext()).finish();
         } else if (getContext() instanceof IssueList) {
            ((IssueList) getContext()).showDetailFragment(0L);
         }
      }
   }

   @Override protected int getErrorMessageId() {
      return R.string.err_issue_delete;
   }

   @Override protected int getProgressDialogMessage() {
      return R.string.msg_issue_delete;
   }
}
