package eu.torveren.client4jira.lib;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Buttons of the "send the worklog now?" question: send (onLoadFinished), always send, which also
 * sets the preference that skips the question, or keep it for later (onLoadStarted).
 */
class SendChoiceListener implements DialogInterface.OnClickListener {
    final Context context;
    final int prefRes;
    final LoadListener listener;

    SendChoiceListener(Context context, int prefRes, LoadListener listener) {
        this.context = context;
        this.prefRes = prefRes;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                // Saved before sending, so the preference is kept even if the send fails.
                AppUtils.setBooleanPreference(context, prefRes, true);
                // falls through: "always" sends as well
            case DialogInterface.BUTTON_POSITIVE:
                listener.onLoadFinished();
                break;
            // The negative button and any other code keep the worklog for later. Here
            // onLoadStarted means postponing, not sending.
            default:
                listener.onLoadStarted();
        }
    }
}
