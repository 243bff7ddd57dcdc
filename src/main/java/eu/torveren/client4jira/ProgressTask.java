/*
 * Shows an indeterminate, cancelable progress dialog on the UI thread from before the background
 * work starts until it finishes or is cancelled. Subclasses supply the background work and use the
 * shared form and context fields.
 */
package eu.torveren.client4jira;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Loader of the JQL filter form: shows a cancelable progress dialog while the server is asked.
 */
abstract class ProgressTask<T> extends AsyncTask<Void, Void, T> {

    final JqlFilterFormEdit form;
    final Context context;
    private ProgressDialog dialog;

    ProgressTask(JqlFilterFormEdit form, Context context) {
        this.form = form;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The arguments are no title, indeterminate and cancelable. Backing out of the dialog goes
        // to ProgressCancelListener, which is given this task and the form.
        dialog = ProgressDialog.show(context, null, context.getString(R.string.msg_loading), true, true,
                new ProgressCancelListener(this, form));
    }

    @Override
    protected void onPostExecute(T result) {
        dismiss();
    }

    void progressCancelled() {
        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dialog has
        // to be dismissed here.
        cancel(true);
        dismiss();
    }

    private void dismiss() {
        // The dialog is null until onPreExecute has run, and it may already be gone, so both cases
        // are skipped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
