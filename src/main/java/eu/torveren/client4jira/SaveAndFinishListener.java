package eu.torveren.client4jira;

import android.content.DialogInterface;

import eu.torveren.client4jira.lib.AppUtils;

/**
 * For finishing {@link NewVersion} activity after opening the app store.
 */
class SaveAndFinishListener implements DialogInterface.OnClickListener {

    /**
     * Activity closed after the store has been opened.
     */
    final NewVersion version;

    /**
     * For finishing {@link NewVersion activity}
     */
    SaveAndFinishListener(NewVersion newVersion) {
        this.version = newVersion;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity is finished right after the store is opened, whether or not the store could
        // be opened.
        AppUtils.openAppStore(version, null, null, null, null);
        version.finish();
    }

}
