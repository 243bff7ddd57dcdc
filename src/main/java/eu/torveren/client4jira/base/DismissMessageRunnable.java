/*
 * Runnable that DrawerActivity.dismissMessage posts to the main looper to hide a message view. If
 * the view's tag holds a hint key, it stores "SHOW_HINT_" plus that key as false, so showHint
 * skips the hint from then on. It then tells the activity through onHintDismissed.
 */
package eu.torveren.client4jira.base;

import android.content.SharedPreferences;
import android.view.View;

import eu.torveren.client4jira.lib.JiraLog;

class DismissMessageRunnable implements Runnable {
    final DrawerActivity activity;
    final View messageView;

    DismissMessageRunnable(DrawerActivity activity, View v) {
        this.activity = activity;
        this.messageView = v;
    }

    public void run() {
        try {
            messageView.setVisibility(View.GONE);
            if (messageView.getTag() != null
                    && messageView.getTag() instanceof String) {
                final String hintKey = (String) messageView.getTag();
                // store hint dismiss
                final SharedPreferences prefs = activity
                        .getSharedPreferences();
                final SharedPreferences.Editor edit = prefs.edit();
                // The key has the same form that DrawerActivity.showHint reads, with a default of
                // true. For example, a hint tagged "X" is stored as "SHOW_HINT_X".
                edit.putBoolean("SHOW_HINT_" + hintKey, false);
                edit.apply();
                activity.onHintDismissed(hintKey);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so it never reaches the main looper.
            JiraLog.errorWithThrowable("Failed to dismiss message", e);
        }
    }
}
