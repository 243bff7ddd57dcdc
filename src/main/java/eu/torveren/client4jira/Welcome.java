/*
 * First-run screen for choosing a data usage profile. On create it stores welcome_screen_displayed
 * as true in the default preferences, before the user picks anything. ok applies the profile of
 * the checked radio button through DataUsageProfileDialog and closes the screen, and
 * importSettings opens PreferencesImport instead. An analytics session spans start to stop.
 */
package eu.torveren.client4jira;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.dialogs.DataUsageProfileDialog;

public class Welcome extends DrawerActivity {
    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.welcome;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apply() writes the flag in the background without blocking, and it is set even if the
        // user leaves without choosing.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("welcome_screen_displayed", true).apply();
    }

    public void ok(View ok) {
        // The radio buttons are tested in the order aggressive, relaxed, lazy, and each checked
        // one applies its profile. If none is checked, no profile changes and the screen still
        // closes.
        if (((RadioButton) findViewById(R.id.profile_aggressive)).isChecked()) {
            DataUsageProfileDialog.applyFullSyncProfile(this);
            finish();
        }
        if (((RadioButton) findViewById(R.id.profile_relaxed)).isChecked()) {
            DataUsageProfileDialog.applyModerateSyncProfile(this);
            finish();
        }
        if (((RadioButton) findViewById(R.id.profile_lazy)).isChecked()) {
            DataUsageProfileDialog.applyMinimalSyncProfile(this);
            finish();
        }
        finish();
    }

    /**
     * Lets a click on another view v check the relaxed radio button.
     */
    public void selectRelaxed(View v) {
        ((RadioButton) findViewById(R.id.profile_relaxed)).setChecked(true);
    }

    public void selectAggressive(View v) {
        ((RadioButton) findViewById(R.id.profile_aggressive)).setChecked(true);
    }

    public void selectLazy(View v) {
        ((RadioButton) findViewById(R.id.profile_lazy)).setChecked(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.getAnalyticsTracker().startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.getAnalyticsTracker().stopSession(this);
    }

    public void importSettings(View iFace) {
        Intent intent = new Intent(this, PreferencesImport.class);
        startActivity(intent);
        // The welcome screen closes as soon as the import screen has been started.
        finish();
    }
}
