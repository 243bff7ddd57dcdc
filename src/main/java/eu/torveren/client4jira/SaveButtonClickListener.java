/*
 * Positive-button handler for the save-filter dialog. It trims the name and shows a toast if the
 * name is empty. Otherwise it reads the sharing options, calls saveFilter on the search and
 * dismisses the dialog. If saving throws, it shows a toast with the exception message, and the
 * dialog stays open.
 */
package eu.torveren.client4jira;

import android.text.TextUtils;
import android.view.View;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;

class SaveButtonClickListener implements View.OnClickListener {

    final SaveDialogShowListener owner;

    SaveButtonClickListener(SaveDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        String filterName = owner.nameField.getText().toString().trim();
        // Because of the trim, a name of only spaces counts as empty.
        if (TextUtils.isEmpty(filterName)) {
            AppUtils.showToastOnMain(owner.search.getApplicationContext(), R.string.err_jql_save_no_name, null);
        } else {
            try {
                boolean isShared;
                boolean isGlobal = false;
                // Favourite is never set from the dialog, so it is always false.
                boolean isFavourite = false;
                // A visible checkbox gives a single shared flag. Otherwise the two radio buttons
                // give shared (first) and global (second).
                if (owner.sharedCheckBox.getVisibility() == View.VISIBLE) {
                    isShared = owner.sharedCheckBox.isChecked();
                } else {
                    isShared = owner.firstRadio.isChecked();
                    isGlobal = owner.secondRadio.isChecked();
                }

                String description = owner.descriptionField.getText().toString();
                owner.search.saveFilter(filterName, description, isShared, isGlobal, isFavourite);
                // Dismissed only after saveFilter returns, so a failed save keeps the entered
                // values for another try.
                owner.dialog.dismiss();
            } catch (IOException e) {
                AppUtils.showToastOnMain(owner.search.getApplicationContext(), R.string.err_jql_filter_save_failed, e.getMessage());
            } catch (UntrustedCertificateException e) {
                AppUtils.showToastOnMain(owner.search.getApplicationContext(), R.string.err_jql_filter_save_failed, e.getMessage());
            }
        }
    }
    
}
