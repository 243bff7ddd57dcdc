/*
 * A non-persistent preference row that, on tap, opens a DataUsageProfileDialog tagged "QuickNet"
 * through the support fragment manager of its hosting activity.
 */
package eu.torveren.client4jira.widget;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;

import eu.torveren.client4jira.lib.dialogs.DataUsageProfileDialog;

/**
 * Custom preference, button clicking which shows the quick network settings dialog.
 */
public class QuickNetworkSettingsButtonPref extends Preference {

    public QuickNetworkSettingsButtonPref(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        disablePersistence(context);
    }

    public QuickNetworkSettingsButtonPref(Context context) {
        super(context);
        disablePersistence(context);
    }


    public QuickNetworkSettingsButtonPref(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        disablePersistence(context);
    }

    /**
     * Non-persistent, so no value is stored under the preference's key; the context argument is
     * unused.
     */
    private void disablePersistence(Context context) {
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        // The cast requires the preference to be shown inside an ActionBarActivity; any other
        // context throws ClassCastException.
        new DataUsageProfileDialog().show(((ActionBarActivity) getContext()).getSupportFragmentManager(), "QuickNet");
        super.onClick();
    }
}
