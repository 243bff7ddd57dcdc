/*
 * Dialog button handler that passes null to both setValue and setText of the DateTimeTextView
 * given at construction, whatever button index arrives.
 */
package eu.torveren.client4jira.widget;

import android.content.DialogInterface;

class ClearDateTimeListener implements DialogInterface.OnClickListener {
    final DateTimeTextView textView;

    ClearDateTimeListener(DateTimeTextView txtView) {
        textView = txtView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        textView.setValue(null);
        textView.setText(null);
    }
}
