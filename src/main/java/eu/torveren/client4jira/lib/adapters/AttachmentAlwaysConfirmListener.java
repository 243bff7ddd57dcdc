/*
 * Handles the dialog's "always" choice for an attachment delete. It switches the confirmation
 * preference off and then deletes the attachment whose id the menu handler recorded.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import eu.torveren.client4jira.task.DeleteAttachmentTask;

class AttachmentAlwaysConfirmListener implements DialogInterface.OnClickListener {
    final AttachmentMenuHandler attachmentMenu;
    final SharedPreferences preferences;
    final String preferenceKey;

    AttachmentAlwaysConfirmListener(AttachmentMenuHandler attachmentMenu, SharedPreferences preferences, String preferenceKey) {
        this.attachmentMenu = attachmentMenu;
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Writing false under the given key makes later deletes skip the dialog. apply() stores it
        // asynchronously, and the delete starts without waiting for it.
        preferences.edit().putBoolean(preferenceKey, false).apply();
        new DeleteAttachmentTask(attachmentMenu.activity).execute(attachmentMenu.selectedId);
    }
}
