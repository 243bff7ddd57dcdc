package eu.torveren.client4jira.lib;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast; posted to the main looper by AppUtils.showToastOnMain.
 */
class ToastMessageRunnable implements Runnable {
    final Context context;
    final String text;

    ToastMessageRunnable(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        // Toasts need a looper thread. This runs where it is posted, on the main looper.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
