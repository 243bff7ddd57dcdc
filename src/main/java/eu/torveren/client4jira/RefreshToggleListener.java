package eu.torveren.client4jira;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Enables the metadata refresh option in the importer view while the button is checked.
 */
class RefreshToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Import screen that holds the refresh-metadata checkbox.
     */
    final PreferencesImport prefs;

    /**
     * @param prefsImport 
     */
    RefreshToggleListener(PreferencesImport prefsImport) {
        this.prefs = prefsImport;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox is only enabled or disabled; whether it is checked stays as it was.
        View dataView = prefs.findViewById(R.id.pref_import_chk_refresh_metadata);
        dataView.setEnabled(isChecked);
    }

}
