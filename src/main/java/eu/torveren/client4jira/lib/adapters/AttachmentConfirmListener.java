/*
 * Handles the dialog's confirm button for an attachment delete by starting a DeleteAttachmentTask
 * for the id the menu handler recorded when its context menu opened. The confirmation preference
 * is left unchanged.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.DialogInterface;

import eu.torveren.client4jira.task.DeleteAttachmentTask;

class AttachmentConfirmListener implements DialogInterface.OnClickListener {
    final AttachmentMenuHandler attachmentMenu;

    AttachmentConfirmListener(AttachmentMenuHandler attachmentMenu) {
        this.attachmentMenu = attachmentMenu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new DeleteAttachmentTask(attachmentMenu.activity).execute(attachmentMenu.selectedId);
    }
}
