/*
 * Base for background jobs that show progress and report errors or completion to the screen that
 * started them. The constructor decides once whether to use a cancellable progress dialog, and
 * subclasses supply its text through the message hooks. The account constructors resolve a REST
 * client before the task runs. onPreExecute shows the dialog or an activity progress indicator.
 * onPostExecute treats an Integer result above zero as failure, hides progress, routes the error
 * or success to the context's callback interfaces, offers to trust rejected certificates and logs
 * the run time. The context is held weakly, so each callback checks its type, and such a check is
 * false once the context is gone.
 */
package eu.torveren.client4jira.json;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.TaskCallback;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.CertificateTrustManager;
import eu.torveren.client4jira.lib.ItemActionListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;

import java.lang.ref.WeakReference;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract class AbstractJsonTask<T> extends AsyncTask<T, Void, Integer> {

    /**
     * Held weakly so a running task does not keep a closed screen alive. getContext may therefore
     * return null, and every instanceof check then fails.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Taken once from the context at construction and used for account lookups. setContentResolver
     * can replace it.
     */
    protected ContentResolver contentResolver;

    /**
     * Null unless the constructor chose to use a dialog, so each later use checks for null.
     */
    private final ProgressDialog progressDialog;
    /**
     * Cleared in onPreExecute, filled by syncError from the throwable's message, and passed along
     * with getErrorMessageId when the task fails.
     */
    protected String errorMessage;

    private static final String[] CHECK_COLS = new String[]{BaseColumns._ID};
    private static final String[] ISSUE_KEY_SELECTION = new String[]{"key"};
    protected JiraRestClient jira;
    protected Long accountId;
    protected boolean issueRefresh = false;
    /**
     * Certificates the user may choose to trust. They are read only when the result is
     * RESULT_ERROR_CERTIFICATE.
     */
    private X509Certificate[] wrongCerts;
    /**
     * Recorded at construction, not at execution, so the logged duration includes any time spent
     * waiting to run. It is also passed as the analytics value.
     */
    private final long start;

    /**
     * onPostExecute treats any code above zero as failure, so RESULT_CANCELLED also triggers the
     * error callbacks.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_ERROR_CERTIFICATE = 3;

    /**
     * A dialog is built only when itemCount is positive, the context is an Activity and the
     * subclass returns a non-zero message id. A plural message id above zero wins, and itemCount
     * serves as both the quantity and the format argument: 3 picks the plural form for 3 and
     * inserts 3.
     */
    public AbstractJsonTask(Context context, int itemCount) {
        this.contentResolver = context.getContentResolver();
        this.contextRef = new WeakReference<Context>(context);
        if (itemCount > 0 && (context instanceof Activity) && getProgressDialogMessage() != 0) {
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setIndeterminate(true);
            if(getProgressDialogPluralMessage() > 0) {
                progressDialog.setMessage(context.getResources().getQuantityString(getProgressDialogPluralMessage(), itemCount, itemCount));
            } else {
                progressDialog.setMessage(context.getString(getProgressDialogMessage()));
            }
            progressDialog.setCancelable(true);
            // Cancelling the dialog calls cancel(true), which interrupts the work. AsyncTask then
            // runs onCancelled instead of onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressCancelled();
                }
            });
        } else {
            progressDialog = null;
        }
        start = System.currentTimeMillis();
    }

    private void progressCancelled() {
        cancel(true);
    }

    /**
     * Delegates with an item count of 1 so a dialog is still possible. It sets accountId before
     * calling getJira, because getJira reads that field.
     */
    public AbstractJsonTask(Context context, Long accountId) {
       this(context, 1);
       this.accountId = accountId;
       jira = getJira();
    }

    /**
     * Same as the single-item account constructor, but the item count also selects the plural
     * dialog text.
     */
    public AbstractJsonTask(Context context, int itemCount, Long accountId) {
       this(context, itemCount);
       this.accountId = accountId;
       jira = getJira();
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Resets the error text and shows exactly one indicator: the dialog if one exists, otherwise
     * the drawer progress (shown according to issueRefresh), otherwise the window's indeterminate
     * progress.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        errorMessage = null;
        if(progressDialog != null) {
            progressDialog.show();
        } else if(getContext() instanceof DrawerActivity) {
            ((DrawerActivity) getContext()).setProgressVisible(issueRefresh);
        } else if(getContext() instanceof Activity) {
            ((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    protected void onPostExecute(Integer errors) {
        super.onPostExecute(errors);
        // Errors while dismissing are logged rather than thrown, so the remaining cleanup and
        // callbacks still run.
        if(progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                JiraLog.logThrowable(e);
            }
        }
        if(getContext() instanceof DrawerActivity) {
            ((DrawerActivity) getContext()).hideProgress();
        }
        if(getContext() instanceof Activity) {
            ((Activity) getContext()).setProgressBarIndeterminateVisibility(false);
        }
        // A TaskCallback context gets the error directly. A plain Activity gets a toast posted on
        // the main thread instead.
        if(errors > 0) {
            if(getContext() instanceof TaskCallback) {
                ((TaskCallback) getContext()).showError(getErrorMessageId(), errorMessage);
            } else if(getContext() instanceof Activity) {
                AppUtils.showToastOnMain(getContext(), getErrorMessageId(), errorMessage);
            }
            Context dlgContext;
            // Runs only for the exact certificate code, with certificates set and the context
            // still present. The issuer name is cut after its first comma: "CN=a, O=b" shows
            // "O=b". A name with no comma gives indexOf -1, so it is shown whole.
            if(errors == RESULT_ERROR_CERTIFICATE && wrongCerts != null && (dlgContext = getContext()) != null) {
                String dnName = getWrongCerts()[0].getIssuerDN().getName();
                AlertDialog.Builder builder = new AlertDialog.Builder(dlgContext);
                builder.setTitle(R.string.dlg_unknown_cert);
                builder.setMessage(dlgContext.getString(R.string.dlg_unknown_cert_msg, dnName.substring(dnName.indexOf(",") + 1).trim()));
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Choosing yes stores the rejected certificates through
                            // CertificateTrustManager. Failures are only logged, and the task is
                            // not rerun.
                            new CertificateTrustManager(getContext()).saveCertificates(getWrongCerts());
                        } catch (NoSuchAlgorithmException e) {
                            JiraLog.logThrowable(e);
                        } catch (KeyStoreException e) {
                            JiraLog.logThrowable(e);
                        } catch (CertificateException e) {
                            JiraLog.logThrowable(e);
                        }
                    }
                });
                // Errors from showing the dialog, for example when the screen has already closed,
                // are logged instead of crashing.
                try {
                    builder.create().show();
                } catch(Exception e) {
                    JiraLog.errorWithThrowable("Caught exception: ", e);
                }
            }
        } else if(getContext() instanceof TaskCallback) {
            ((TaskCallback) getContext()).onTaskSucceeded();
        }
        // Reports the task class name and the raw result code whether the task succeeded or
        // failed.
        if(getContext() instanceof ItemActionListener) {
            ((ItemActionListener)getContext()).onItemAction(this.getClass().getName(), errors);
        }
        JiraLog.debug(getClass().getSimpleName(), " finished in: ", (System.currentTimeMillis() - start), " ms");
        // Analytics are sent only when the context is an Activity, with the start time as the
        // event value.
        if(getContext() instanceof Activity) {
            JiraLog.debug("GAV ", "Task", " ", getGALabel());
            AppUtils.getAnalyticsTracker().trackEventValue(getContext(), "Task", getGALabel(), null, start);
        }
    }

    /**
     * No error or success callbacks run on cancellation. The drawer progress is hidden only when
     * no dialog was showing, whereas onPostExecute always hides it.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        JiraLog.debug(getClass(), " was cancelled");
        if(progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                JiraLog.logThrowable(e);
            }
        } else if(getContext() instanceof DrawerActivity) {
            ((DrawerActivity) getContext()).hideProgress();
        }
        if(getContext() instanceof Activity) {
            ((Activity) getContext()).setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Loads the client for an account. Subclasses may override this, and both setAccountId and
     * getJira go through it.
     */
    protected JiraRestClient getJiraForAccount(long accountId) {
        return AppUtils.loadAccount(getContext(), contentResolver, accountId);
    }

    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Logs the failure and keeps its message for onPostExecute to display. A later call overwrites
     * an earlier message.
     */
    protected void syncError(String method, Throwable t) {
        JiraLog.errorWithThrowable(method, t);
        errorMessage = t.getMessage();
    }

    protected void syncError(Throwable t) {
        JiraLog.logThrowable(t);
        errorMessage = t.getMessage();
    }

    /**
     * Returns null when no account id is set. Otherwise it resolves the client through
     * getJiraForAccount.
     */
    protected final JiraRestClient getJira() {
        return accountId == null ? null : getJiraForAccount(accountId);
    }

    /**
     * Returning 0 disables the progress dialog entirely.
     */
    protected int getProgressDialogMessage() {
        return 0;
    }

    /**
     * A value above zero replaces getProgressDialogMessage as the dialog text, using the item
     * count.
     */
    protected int getProgressDialogPluralMessage() {
        return 0;
    }

    /**
     * Resolves the client immediately, so jira matches the new account before execute is called.
     */
    public void setAccountId(long accountId) {
        this.accountId = accountId;
        this.jira = getJiraForAccount(accountId);
    }

    public X509Certificate[] getWrongCerts() {
        return wrongCerts;
    }

    public void setWrongCerts(X509Certificate[] wrongCerts) {
        this.wrongCerts = wrongCerts;
    }

    /**
     * String resource id passed to showError or to the toast when the result is above zero.
     */
    protected abstract int getErrorMessageId();

    /**
     * Label for the analytics event. The default is the simple class name.
     */
    protected String getGALabel() {
        return getClass().getSimpleName();
    }

    protected Context getContext() {
        return contextRef.get();
    }
}
