package eu.torveren.client4jira;

import android.content.DialogInterface;

/**
 * Finishes the {@link NewVersion activity}.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {

    /**
     * Activity closed by this listener.
     */
    final NewVersion version;

    /**
     * For finishing {@link NewVersion activity}
     */
    FinishOnClickListener(NewVersion newVersion) {
        this.version = newVersion;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        version.finish();
    }
}
