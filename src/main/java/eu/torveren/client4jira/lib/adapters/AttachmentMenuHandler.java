/*
 * Supplies the attachment context menu and acts on its single delete item. When delete is picked,
 * the confirmation preference decides between deleting at once and showing a yes/no/always dialog.
 * The dialog's listeners receive this handler and read its activity and selectedId, so the row
 * deleted is the one ContextMenuHandler recorded when the menu opened.
 */
package eu.torveren.client4jira.lib.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.task.DeleteAttachmentTask;

public class AttachmentMenuHandler extends ContextMenuHandler {
    public AttachmentMenuHandler(Activity activity) {
        super(activity);
    }

    @Override
    protected int getTitleRes() {
        return R.string.attachment;
    }

    @Override
    protected int[] getMenuResIds() {
        return new int[] { R.menu.mc_delete_attachment };
    }

    @Override
    protected boolean onMenuItemSelected(Context context, MenuItem menuItem, Long extra) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.mc_delete_attachment:
                final SharedPreferences preferences = AppUtils.getDefaultPreferences(activity);
                final String confirmKey = context.getString(R.string.pk_confirm_attachment_delete);
                boolean confirm = true;
                // Confirmation defaults to on, so a missing preference still shows the dialog;
                // only the "always" button stores false.
                confirm = preferences.getBoolean(confirmKey, confirm);
                if (confirm) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // No only dismisses, yes deletes once, and always deletes and turns future
                    // confirmation off. The dialog is cancelable, so back also leaves the
                    // attachment in place.
                    builder.setCancelable(true)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.ttl_confirm_delete_attachment)
                            .setMessage(R.string.dlg_confirm_are_you_sure)
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes,
                                               new AttachmentConfirmListener(this))
                            .setNeutralButton(R.string.always,
                                              new AttachmentAlwaysConfirmListener(this,
                                                                                  preferences,
                                                                                  confirmKey))
                            .create()
                            .show();
                } else {
                    // skip confirmation
                    new DeleteAttachmentTask(activity).execute(selectedId);
                }
                break;
            default:
                // Items not from this menu return false, reporting them as unhandled.
                handled = false;
        }
        return handled;
    }

}
