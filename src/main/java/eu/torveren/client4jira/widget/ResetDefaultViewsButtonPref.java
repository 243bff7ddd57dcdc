/*
 * A non-persistent preference row that asks for confirmation and, on yes, removes the
 * "DEFAULT_VIEW" entry from default shared preferences. Both dialog buttons route back to this
 * object's onClick(DialogInterface, int), and only the positive button changes anything.
 */
package eu.torveren.client4jira.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import eu.torveren.client4jira.R;

/**
 * Custom preference, button clicking which asks for confirmation and then resets the stored default view.
 */
public class ResetDefaultViewsButtonPref extends Preference implements DialogInterface.OnClickListener {

    public ResetDefaultViewsButtonPref(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        disablePersistence(context);
    }


    public ResetDefaultViewsButtonPref(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        disablePersistence(context);
    }

    /**
     * Non-persistent, so the row writes no value under its own key; the context argument is
     * unused.
     */
    private void disablePersistence(Context context) {
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.reset_views)
                .setMessage(R.string.dlg_msg_reset_views)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this);
        AlertDialog d = b.create();
        d.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No, or cancelling the dialog, leaves the preferences untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Removing a key that is absent has no effect; commit writes the change synchronously.
            editor.remove("DEFAULT_VIEW");
            editor.commit();
        }
    }
}
