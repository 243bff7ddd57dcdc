package eu.torveren.client4jira.lib;

import android.content.DialogInterface;

/**
 * Buttons of the network access dialog: accepting starts the load, declining reports it failed.
 */
class NetworkAccessListener implements DialogInterface.OnClickListener {
    final LoadListener listener;

    NetworkAccessListener(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onLoadStarted();
        } else {
            listener.onLoadFailed();
        }
    }
}
