/*
 * Loads the transitions of one issue in the background. When the context is an IssueEdit screen,
 * it fills that form with the fields of the first transition and uses the transition's name as the
 * title. The issue is looked up by local id to get its key, and the REST client is then asked for
 * transitions by key and project id. Network and certificate failures are logged and yield null,
 * which the UI step ignores.
 */
package eu.torveren.client4jira.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import eu.torveren.client4jira.IssueEdit;
import eu.torveren.client4jira.json.JsonIssueTransitions;
import eu.torveren.client4jira.json.JsonTransition;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.IssueTable;

import java.io.IOException;

public class LoadTransitionsTask extends AsyncTask<Long, Void, JsonIssueTransitions> {

   private final Context context;
   private final long accountId;
   private final long projectId;

   public LoadTransitionsTask(Context context, long accountId, long projectId) {
      this.accountId = accountId;
      this.context = context;
      this.projectId = projectId;
   }

   @Override
   protected JsonIssueTransitions doInBackground(Long... params) {
      return fetchTransitions(params);
   }

   /**
    * params[0] is the local issue id. Returns null when the issue row is missing or has no key, or
    * when the request throws IOException or UntrustedCertificateException.
    */
   protected JsonIssueTransitions fetchTransitions(Long... params) {
      JsonIssueTransitions result = null;

      ContentResolver cr = context.getContentResolver();
      JiraRestClient jira = AppUtils.loadAccount(context, cr, accountId);
      // find issue's key
      Cursor c;
      long issueId = params[0];
      c = cr.query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId), null, null, null, null);
      String issueKey = null;
      // An empty cursor means the issue is not stored locally; issueKey stays null and no request
      // is made.
      if (c.moveToFirst()) {
         issueKey = c.getString(c.getColumnIndex("key"));
      }
      c.close();
      if (issueKey != null) {
         try {
            // fetch transitions
            result = jira.getTransitionById(issueKey, projectId);
         } catch (IOException e) {
            JiraLog.errorWithThrowable("Failed to retrieve transitions", e);
         } catch (UntrustedCertificateException e) {
            JiraLog.errorWithThrowable("Failed to retrieve transitions", e);
         }
      }
      return result;
   }

   @Override
   protected void onPostExecute(JsonIssueTransitions result) {
      applyFirstTransition(result);
   }

   protected void applyFirstTransition(JsonIssueTransitions result) {
      super.onPostExecute(result);

      // Only the first transition is used. A null result, a null list or an empty list leaves the
      // form untouched.
      if (context instanceof IssueEdit && result != null && result.transitions != null && !result.transitions.isEmpty()) {
         JsonTransition trans = result.transitions.get(0);
         ((IssueEdit) context).populateFields(trans.fields.entrySet());
         ((IssueEdit) context).setTitle(trans.name);
      }
   }
}
