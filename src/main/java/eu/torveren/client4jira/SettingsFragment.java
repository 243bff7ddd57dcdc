/*
 * Shows the app preferences loaded from an XML resource and keeps parts of the screen in step with
 * the stored values. When created, it applies the resource defaults, sets the resolution list's
 * summary from its saved value, and caches the checkbox and time-period preferences. Clicks on the
 * action entries go to the hosting Settings activity's click listener, so the host must be a
 * Settings and onAttach must have run before onCreate. While resumed, it watches for the marker
 * key changed_quick_net_profile; when that key appears, it reloads every cached checkbox and
 * time-period summary from storage and then removes the marker.
 */
package eu.torveren.client4jira;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import eu.torveren.client4jira.widget.TimePeriodPref;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * These are looked up once in onCreate and reused by onSharedPreferenceChanged, which is only
     * called after onResume registers this fragment.
     */
    private TimePeriodPref syncIntervalPref;
    private TimePeriodPref issuesQuietPeriodPref;
    private CheckBoxPreference syncActivityStreamsPref;
    private CheckBoxPreference refreshIssueDetailPref;
    private CheckBoxPreference refreshIssuesPref;
    private CheckBoxPreference refreshProjectsPref;
    private CheckBoxPreference refreshProjectContentPref;
    private CheckBoxPreference refreshActivityStreamPref;
    private CheckBoxPreference syncIssueDetailsPref;
    private CheckBoxPreference syncEnabledPref;
    private CheckBoxPreference alwaysDownloadAttachmentPref;
    private CheckBoxPreference alwaysDownloadIconPref;
    private CheckBoxPreference syncIssueWatchersPref;
    private CheckBoxPreference syncWifiPref;
    private CheckBoxPreference syncStarredOnlyPref;
    private CheckBoxPreference jiraDownloadRelatedIssuesPref;
    private CheckBoxPreference jiraKeepStarredPref;
    private CheckBoxPreference jiraDownloadAttachmentsPref;
    private CheckBoxPreference queryFiltersAfterChangePref;
    private CheckBoxPreference queryStarredFiltersAfterChangePref;
    private TimePeriodPref projectsQuietPeriodPref;
    private TimePeriodPref projectContentQuietPeriodPref;
    private TimePeriodPref activityStreamQuietPeriodPref;
    private TimePeriodPref issueDetailQuietPeriodPref;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can reach the Settings activity's
     * click listener through it.
     */
    private Activity activity;

    /**
     * Turns a string resource into a key and casts the result; a key missing from the XML gives
     * null, and a preference of another type throws ClassCastException.
     */
    private CheckBoxPreference findCheckBoxPreference(int key) {
        return (CheckBoxPreference) findPreference(getString(key));
    }

    /**
     * Does the same lookup for the app's own time-period preference type.
     */
    private TimePeriodPref findTimePeriodPreference(int key) {
        return (TimePeriodPref) findPreference(getString(key));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the preference manager exists. With readAgain set to
        // false, setDefaultValues writes the XML defaults only on the first run, so values the
        // user changed are not overwritten.
        super.onCreate(savedInstanceState);
        // Set defaults.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        // Load the preferences from an XML resource.
        addPreferencesFromResource(R.xml.preferences);
        // The options menu is switched on, but onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
        String keyResolution = getString(R.string.pk_jira_jql_resolution);
        // Set proper description instead of Preference key name.
        ListPreference preference = (ListPreference) findPreference(keyResolution);
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // OPEN is used when no resolution is stored yet, and the value goes through
        // AppUtils.capitalize before it becomes the summary.
        String val = sp.getString(keyResolution, "OPEN");
        preference.setSummary(eu.torveren.client4jira.lib.AppUtils.capitalize(val, true));
        // With this fragment as change listener, the summary follows later selections through
        // onPreferenceChange.
        preference.setOnPreferenceChangeListener(this);
        // These are the checkbox and time-period preferences that onSharedPreferenceChanged
        // reloads when the marker key appears.
        syncActivityStreamsPref = findCheckBoxPreference(R.string.pk_sync_activity_streams);
        refreshIssueDetailPref = findCheckBoxPreference(R.string.pk_refresh_issue_detail);
        refreshIssuesPref = findCheckBoxPreference(R.string.pk_refresh_issues);
        refreshProjectsPref = findCheckBoxPreference(R.string.pk_refresh_projects);
        refreshProjectContentPref = findCheckBoxPreference(R.string.pk_refresh_project_content);
        refreshActivityStreamPref = findCheckBoxPreference(R.string.pk_refresh_activity_stream);
        syncIssueDetailsPref = findCheckBoxPreference(R.string.pk_sync_issue_details);
        syncEnabledPref = findCheckBoxPreference(R.string.pk_sync_enabled);
        alwaysDownloadAttachmentPref = findCheckBoxPreference(R.string.pk_always_download_attachment);
        alwaysDownloadIconPref = findCheckBoxPreference(R.string.pk_always_download_icon);
        syncIssueWatchersPref = findCheckBoxPreference(R.string.pk_sync_issue_watchers);
        syncWifiPref = findCheckBoxPreference(R.string.pk_sync_wifi);
        syncStarredOnlyPref = findCheckBoxPreference(R.string.pk_sync_starred_only);
        jiraDownloadRelatedIssuesPref = findCheckBoxPreference(R.string.pk_jira_download_related_issues);
        jiraKeepStarredPref = findCheckBoxPreference(R.string.pk_jira_keep_starred);
        jiraDownloadAttachmentsPref = findCheckBoxPreference(R.string.pk_jira_download_attachments);
        queryFiltersAfterChangePref = findCheckBoxPreference(R.string.pk_query_filters_after_change);
        queryStarredFiltersAfterChangePref = findCheckBoxPreference(R.string.pk_query_starred_filters_after_change);
        projectsQuietPeriodPref = findTimePeriodPreference(R.string.pk_refresh_projects_quiet_period);
        projectContentQuietPeriodPref = findTimePeriodPreference(R.string.pk_refresh_project_content_quiet_period);
        activityStreamQuietPeriodPref = findTimePeriodPreference(R.string.pk_refresh_activity_stream_quiet_period);
        issueDetailQuietPeriodPref = findTimePeriodPreference(R.string.pk_refresh_issue_detail_quiet_period);
        issuesQuietPeriodPref = findTimePeriodPreference(R.string.pk_refresh_issues_quiet_period);
        syncIntervalPref = findTimePeriodPreference(R.string.pk_sync_interval);
        // Register click listeners for some menu items.
        findPreference("pk_listen_send_mail_to_developer").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        // Like the line above, each of these calls hands an entry to the one click listener owned
        // by the host Settings activity, which tells the seven keys apart; the cast fails unless
        // the host is a Settings.
        findPreference("pk_listen_gplus_community").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        findPreference("pk_listen_prefs_export").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        findPreference("pk_listen_rate").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        findPreference("pk_listen_whats_new").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        findPreference("pk_listen_help").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        findPreference("pk_listen_dev_messages").setOnPreferenceClickListener(((Settings) activity).preferenceClickListener);
        if (TextUtils.isEmpty("")) {
            // Rating is switched off.
            findPreference("pk_listen_rate").setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // Listening only between onResume and onPause means the reload never touches preference
        // views while the fragment is in the background.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // Unregistered before super.onPause, mirroring onResume; the two calls must stay paired so
        // that only one registration is active.
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Every key other than the marker changed_quick_net_profile is ignored.
        if ("changed_quick_net_profile".equals(key)) {
            // The callback fires again when the marker is removed at the end of this method;
            // contains then returns false, so that second pass skips the reload.
            boolean enableObsoleteToggle = sp.contains("changed_quick_net_profile");
            if (enableObsoleteToggle) {
                // Each checkbox is set from storage with false as the fallback, so its on-screen
                // state matches the value now stored.
                syncActivityStreamsPref.setChecked(sp.getBoolean(getString(R.string.pk_sync_activity_streams), false));
                refreshIssueDetailPref.setChecked(sp.getBoolean(getString(R.string.pk_refresh_issue_detail), false));
                refreshIssuesPref.setChecked(sp.getBoolean(getString(R.string.pk_refresh_issues), false));
                refreshProjectsPref.setChecked(sp.getBoolean(getString(R.string.pk_refresh_projects), false));
                refreshProjectContentPref.setChecked(sp.getBoolean(getString(R.string.pk_refresh_project_content), false));
                refreshActivityStreamPref.setChecked(sp.getBoolean(getString(R.string.pk_refresh_activity_stream), false));
                syncIssueDetailsPref.setChecked(sp.getBoolean(getString(R.string.pk_sync_issue_details), false));
                syncEnabledPref.setChecked(sp.getBoolean(getString(R.string.pk_sync_enabled), false));
                alwaysDownloadAttachmentPref.setChecked(sp.getBoolean(getString(R.string.pk_always_download_attachment), false));
                alwaysDownloadIconPref.setChecked(sp.getBoolean(getString(R.string.pk_always_download_icon), false));
                syncIssueWatchersPref.setChecked(sp.getBoolean(getString(R.string.pk_sync_issue_watchers), false));
                syncWifiPref.setChecked(sp.getBoolean(getString(R.string.pk_sync_wifi), false));
                syncStarredOnlyPref.setChecked(sp.getBoolean(getString(R.string.pk_sync_starred_only), false));
                jiraDownloadRelatedIssuesPref.setChecked(sp.getBoolean(getString(R.string.pk_jira_download_related_issues), false));
                jiraKeepStarredPref.setChecked(sp.getBoolean(getString(R.string.pk_jira_keep_starred), false));
                jiraDownloadAttachmentsPref.setChecked(sp.getBoolean(getString(R.string.pk_jira_download_attachments), false));
                queryFiltersAfterChangePref.setChecked(sp.getBoolean(getString(R.string.pk_query_filters_after_change), false));
                queryStarredFiltersAfterChangePref.setChecked(sp.getBoolean(getString(R.string.pk_query_starred_filters_after_change), false));
                // The time-period preferences are refreshed through their own updateSummary
                // instead of setChecked.
                projectsQuietPeriodPref.updateSummary();
                projectContentQuietPeriodPref.updateSummary();
                activityStreamQuietPeriodPref.updateSummary();
                issuesQuietPeriodPref.updateSummary();
                issueDetailQuietPeriodPref.updateSummary();
                syncIntervalPref.updateSummary();
            }
            // The marker is removed whether or not the reload ran. SharedPreferences reports no
            // change when a key is set to the value it already holds, so removing the marker lets
            // its next write trigger a reload.
            sp.edit().remove("changed_quick_net_profile").apply();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // This runs before the new value is stored, so the summary is taken from newValue;
        // returning true lets the value be saved.
        preference.setSummary(eu.torveren.client4jira.lib.AppUtils.capitalize(newValue.toString(), true));
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
