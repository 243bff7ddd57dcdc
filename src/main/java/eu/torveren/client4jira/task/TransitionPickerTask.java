/*
 * Fetches all transitions of an issue, including their fields, while an indeterminate progress
 * dialog is shown. The result then goes either to a TrackIssue screen or to a plain list dialog
 * whose taps are handled by TransitionClickListener. The context is held through a WeakReference,
 * and the progress dialog is built in the constructor, then dismissed on completion or
 * cancellation.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.TrackIssue;
import eu.torveren.client4jira.json.JsonIssueTransitions;
import eu.torveren.client4jira.json.JsonTransition;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.IssueTable;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class TransitionPickerTask extends AsyncTask<Long, Void, JsonIssueTransitions> {
   /**
    * accountId, projectId and issueId are package-visible so that TransitionClickListener can read
    * them from the owner.
    */
   final long accountId;
   private final WeakReference<Context> contextRef;
   final long projectId;
   final long issueId;
   private final ProgressDialog progressDialog;

   public TransitionPickerTask(Context context, long accountId, long projectId, long issueId) {
      this.accountId = accountId;
      contextRef = new WeakReference<Context>(context);
      this.projectId = projectId;
      this.issueId = issueId;
      progressDialog = new ProgressDialog(context, 0);
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      progressDialog.setIndeterminate(true);
      // onPreExecute runs on the UI thread before doInBackground, so the dialog is up for the
      // whole fetch.
      progressDialog.setMessage(contextRef.get().getString(R.string.msg_fetching_transitions));
      progressDialog.show();
   }

   @Override
   protected JsonIssueTransitions doInBackground(Long... params) {
      return fetchTransitions(params);
   }

   /**
    * params[0] is the local issue id used for the lookup. Returns null when the issue has no local
    * row or key, or when the request throws one of the caught exceptions, each of which is only
    * logged.
    */
   protected JsonIssueTransitions fetchTransitions(Long... params) {
      JsonIssueTransitions result = null;

      ContentResolver cr = contextRef.get().getContentResolver();
      JiraRestClient jira = AppUtils.loadAccount(contextRef.get(), cr, accountId);
      // find issue's key
      Cursor c;
      long issueId = params[0];
      c = cr.query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId), null, null, null, null);
      String issueKey = null;
      if (c.moveToFirst()) {
         issueKey = c.getString(c.getColumnIndex("key"));
      }
      c.close();
      if (issueKey != null) {
         try {
            // fetch transitions with their fields: AppUtils.transitionIssue opens the form for those that have some
            result = jira.getTransitions(issueKey, true);
         } catch (UntrustedCertificateException e) {
            JiraLog.errorWithThrowable("Failed to retrieve transitions", e);
         } catch (HttpResponseException e) {
            JiraLog.errorWithThrowable("Failed to retrieve transitions", e);
         } catch (ClientProtocolException e) {
            JiraLog.errorWithThrowable("Failed to retrieve transitions", e);
         } catch (IOException e) {
            JiraLog.errorWithThrowable("Failed to retrieve transitions", e);
         }
      }
      return result;
   }

   @Override
   protected void onPostExecute(JsonIssueTransitions result) {
      showTransitionPicker(result);
   }

   protected void showTransitionPicker(JsonIssueTransitions result) {
      super.onPostExecute(result);

      // The dialog is dismissed before the context checks, so it does not stay up when the screen
      // is gone.
      if (progressDialog.isShowing()) {
         progressDialog.dismiss();
      }

      if (contextRef != null && contextRef.get() != null && !isCancelled()) {
         Context context = contextRef.get();
         // Stops if the activity is closing; a context that is not an Activity passes this check.
         if (context instanceof Activity && ((Activity) context).isFinishing()) return;

         // A TrackIssue screen receives the result even when it is null, while other contexts get
         // the list dialog only for a non-null result.
         if (context instanceof TrackIssue && !((Activity) context).isFinishing()) {
            ((TrackIssue) contextRef.get()).showTransitions(result);
         } else if (result != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1);
            // Names are added in transition order, so a tapped position indexes the same
            // transition in the listener.
            for (JsonTransition t : result.transitions) {
               adapter.add(t.name);
            }
            builder.setAdapter(adapter, new TransitionClickListener(this, context, result));
            builder.create().show();
         }
      }
   }

   @Override
   protected void onCancelled() {
      // AsyncTask calls onCancelled instead of onPostExecute after cancellation, so the dialog has
      // to be dismissed here as well.
      if (progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
      super.onCancelled();
   }
}
