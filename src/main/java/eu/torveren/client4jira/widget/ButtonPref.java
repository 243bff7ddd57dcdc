/*
 * A preference row that stores nothing itself; tapping it opens a yes/no dialog, and yes deletes
 * every default shared preference whose key starts with "SHOW_HINT_". The preference is its own
 * dialog listener, so both buttons arrive at onClick(DialogInterface, int), which acts only on the
 * positive button.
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

import java.util.HashSet;
import java.util.Set;

/**
 * Custom preference, button clicking which asks for confirmation and then clears all stored hint flags.
 */
public class ButtonPref extends Preference implements DialogInterface.OnClickListener {

    public ButtonPref(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        disablePersistence(context);
    }


    public ButtonPref(Context context, AttributeSet attributeSet, int defStyle) {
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
        b.setTitle(R.string.pt_ui_show_all_hints)
                .setMessage(R.string.pt_ui_show_all_hints_confirm)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this);
        AlertDialog d = b.create();
        d.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No, or cancelling the dialog, changes nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Matching keys are collected first and removed afterwards through one editor, so the
            // map from getAll is only read while it is iterated.
            Set<String> toRemove = new HashSet<>();
            for (String key : sharedPrefs.getAll().keySet()) {
                if (key.startsWith("SHOW_HINT_")) {
                    toRemove.add(key);
                }
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            for (String key : toRemove) {
                editor.remove(key);
            }
            // commit writes all removals at once and synchronously; for keys "SHOW_HINT_a" and
            // "theme", only the first is removed.
            editor.commit();

        }

    }
}
