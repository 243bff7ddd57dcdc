/*
 * Runnable, posted to the main looper by DrawerActivity.showMessageView, that shows a message in a
 * given text view. For the inline error view msg_error, it also fills or hides the detail line
 * msg_error1 and reveals the enclosing msg_error_inline panel. Any other view is simply made
 * visible with the text.
 */
package eu.torveren.client4jira.base;

import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;

class ShowMessageRunnable implements Runnable {
    final DrawerActivity activity;
    final TextView messageText;
    final int messageResId;
    final String messageString;

    ShowMessageRunnable(DrawerActivity activity, TextView v, int resId,
                        String str) {
        this.activity = activity;
        this.messageText = v;
        this.messageResId = resId;
        this.messageString = str;
    }


    public void run() {
        try {
            if (messageText != null) {
                JiraLog.debug("DISPLAY ERR MESSAGE");
                messageText.setText(messageResId);
                // For the inline error, the panel msg_error_inline is made visible rather than
                // msg_error itself, so onTaskSucceeded can hide the whole panel at once.
                if (messageText.getId() == R.id.msg_error) {
                    // Inline message
                    final View err1 = activity.findViewById(R.id.msg_error1);
                    // Null details hide the second line, so text left from an earlier error is not
                    // shown.
                    if (messageString == null) {
                        err1.setVisibility(View.GONE);
                    } else {
                        err1.setVisibility(View.VISIBLE);
                        ((TextView) err1).setText(messageString);
                    }
                    activity.findViewById(R.id.msg_error_inline).setVisibility(View.VISIBLE);
                } else {
                    messageText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Exceptions, for example from a layout that lacks the inline error views, are logged
            // and swallowed.
            JiraLog.errorWithThrowable("Failed to display message", e);
        }
    }
}
