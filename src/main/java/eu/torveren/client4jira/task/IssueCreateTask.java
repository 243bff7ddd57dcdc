/*
 * Creates an issue on the server from the first parameter, then fetches the new issue by its
 * returned key and stores it locally through IssueSyncer, keeping the local id in createdIssueId.
 * The fetch includes the changelog when the sync preference is set. The result code goes to
 * onPostExecute, which on success bumps a usage counter and starts a FilterChecker for the new id.
 * It then reports the code and id to an IssueEdit host whatever the outcome.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import eu.torveren.client4jira.IssueEdit;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraApiException;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;

public class IssueCreateTask extends AbstractJsonTask<String> {

   // return value
   Long createdIssueId = null;

   public IssueCreateTask(Activity context, long accountId) {
      super(context, 0);
      setAccountId(accountId);
   }

   @Override protected int getErrorMessageId() {
      return R.string.err_issue_create;
   }

   @Override protected Integer doInBackground(String... params) {return createIssue(params);}

   int resultCode;

   /**
    * Result codes are 0 for success, 2 for I/O or local storage failures, 3 for an untrusted
    * certificate and 10 for an API error whose text is kept in errorMessage. Only params[0] is
    * read, so an empty array throws.
    */
   protected Integer createIssue(String... params) {
      resultCode = 0;
      try {
         // Only the "key" of the create response is used; the issue is then fetched again so that
         // the full server representation is what gets saved.
         String newIssueKey = jira.createIssue(params[0]).getAsJsonObject().get("key").getAsString();

         // fetch issue
         boolean getChangeLog = AppUtils.getBooleanPreference(getContext(), R.string.pk_sync_issue_changelog, false);
         JsonIssue issue = jira.getIssue(newIssueKey, getChangeLog);
         IssueSyncer syncer = new IssueSyncer(getContext(), accountId);
         createdIssueId = syncer.saveIssue(issue);
      } catch (IOException e) {
         syncError(e);
         resultCode = 2;
      } catch (UntrustedCertificateException e) {
         syncError(e);
         resultCode = 3;
      } catch (JiraApiException e) {
         errorMessage = e.buildErrorMessage();
         resultCode = 10;
      } catch (RemoteException e) {
         syncError(e);
         resultCode = 2;
      } catch (OperationApplicationException e) {
         syncError(e);
         resultCode = 2;
      }
      return resultCode;
   }

   @Override protected void onPostExecute(Integer resultCode) {
      if (resultCode == 0) {
         AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_issue_create);
         FilterChecker filterChecker = new FilterChecker(getContext());
         filterChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{createdIssueId});
      }
      // Runs for every result code, before the base class handles the result.
      if (getContext() instanceof IssueEdit) {
         ((IssueEdit) getContext()).onIssueCreated(resultCode, createdIssueId);
      }
      super.onPostExecute(resultCode);
   }
}
