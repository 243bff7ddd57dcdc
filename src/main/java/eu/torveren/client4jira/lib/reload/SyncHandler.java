package eu.torveren.client4jira.lib.reload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.base.DrawerActivity;

class SyncHandler extends Handler {

    private static final String LOG_TAG = "SyncManager";

    final SyncManager manager;

    SyncHandler(SyncManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    /**
     * Runs on the main looper. A context that has been collected still gets the task recycled, so
     * its filter id or request key does not stay marked as active.
     */
    @Override public void handleMessage(final Message msg) {
        int result = msg.what;
        SyncTask task = (SyncTask) msg.obj;
        Context context = task.getContext();
        if (context != null) {
            if (context instanceof DrawerActivity) {
                ((DrawerActivity) context).hideProgress();
            }

            // Result codes: 0 success, -1 error, -2 untrusted certificate, -3 interrupted.
            switch (result) {
                case -3:
                    JiraLog.debugTagged(LOG_TAG, "Recycling interrupted task");
                    manager.recycleTask(task);
                    break;
                case -2:
                    AppUtils.showUntrustedCertDialog(context, task.wrongCerts);
                    // falls through: the error is shown and the task recycled once below
                case -1:
                    if (context instanceof DrawerActivity) {
                        ((DrawerActivity) context).showError(R.string.err_search, task.errorMessage);
                    } else {
                        AppUtils.showToastOnMain(context, R.string.err_search, task.errorMessage);
                    }

                    manager.recycleTask(task);
                    break;
                case 0:
                    manager.recycleTask(task);
                    break;
                default:
                    super.handleMessage(msg);
            }
        } else {
            manager.recycleTask(task);
        }
    }
}
