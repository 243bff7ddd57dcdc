/*
 * Offers three preset data usage levels in a single-choice dialog. Picking one writes a fixed set
 * of sync and download preferences, bumps a change counter and broadcasts a request to reschedule
 * sync. The three apply methods are public and static, so they can also run without the dialog,
 * given any Context. Each fills one editor with the same keys, commits it, and only then calls
 * markSettingsChanged.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

/**
 * Select data usage profile (full/moderate/minimal)
 */
public class DataUsageProfileDialog extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedBundleState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Row positions from the AppUtils adapter must stay in the order full, moderate, minimal,
        // since onClick maps positions to profiles by number; the checked item -1 means no row
        // starts checked.
        builder.setSingleChoiceItems(AppUtils.buildNotificationStrategyAdapter(getActivity()), -1, this);
        builder.setTitle(R.string.set_data_usage_profile);
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Position 0 applies full, 1 moderate and 2 minimal; any other position changes nothing
        // but still dismisses the dialog.
        switch (i) {
            case 0:
                // full
                applyFullSyncProfile(getActivity());
                break;
            case 1:
                // moderate
                applyModerateSyncProfile(getActivity());
                break;
            case 2:
                // minimal
                applyMinimalSyncProfile(getActivity());
            default:
                break;
        }
        // The dialog closes on the first tap because there is no OK button to confirm with.
        dismiss();
    }

    /**
     * Increments a counter under its own key to record that a quick profile was applied, then
     * sends the reschedule broadcast.
     */
    private static void markSettingsChanged(Context context, SharedPreferences prefs) {
        String key = "changed_quick_net_profile";
        SharedPreferences.Editor edit = prefs.edit();
        // A missing counter counts as 1, so the first call stores 2; after that each call adds
        // one, for example a stored 5 becomes 6.
        int counter = prefs.getInt(key, 1);
        edit.putInt(key, counter+1);
        // commit writes synchronously, so the counter is stored before the broadcast goes out.
        edit.commit();

        // The intent carries no extras, so any receiver can learn the new settings only from the
        // stored preferences; that is why both commits happen first.
        context.sendBroadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));
    }

    /**
     * Full profile: every boolean key is on except pk_sync_wifi, pk_sync_starred_only and
     * pk_query_starred_filters_after_change, and the quiet periods are the shortest of the three
     * profiles.
     */
    public static void applyFullSyncProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Keys are string resource ids resolved in putBooleanPref, so changing a key's resource
        // string changes where the value is stored.
        putBooleanPref(context, edit, R.string.pk_sync_activity_streams, true);
        putBooleanPref(context, edit, R.string.pk_refresh_issue_detail, true);
        putBooleanPref(context, edit, R.string.pk_refresh_issues, true);
        putBooleanPref(context, edit, R.string.pk_refresh_projects, true);
        putBooleanPref(context, edit, R.string.pk_refresh_project_content, true);
        putBooleanPref(context, edit, R.string.pk_refresh_activity_stream, true);
        putBooleanPref(context, edit, R.string.pk_sync_issue_details, true);
        putBooleanPref(context, edit, R.string.pk_sync_enabled, true);
        putBooleanPref(context, edit, R.string.pk_always_download_attachment, true);
        putBooleanPref(context, edit, R.string.pk_always_download_icon, true);
        putBooleanPref(context, edit, R.string.pk_sync_issue_watchers, true);
        putBooleanPref(context, edit, R.string.pk_sync_wifi, false);
        putBooleanPref(context, edit, R.string.pk_sync_starred_only, false);
        putBooleanPref(context, edit, R.string.pk_jira_download_related_issues, true);
        putBooleanPref(context, edit, R.string.pk_jira_keep_starred, true);
        putBooleanPref(context, edit, R.string.pk_jira_download_attachments, true);
        putBooleanPref(context, edit, R.string.pk_query_filters_after_change, true);
        putBooleanPref(context, edit, R.string.pk_query_starred_filters_after_change, false);
        // Numbers are stored as strings, so code that reads these keys must parse them; for
        // example, the projects quiet period is "32" here and "72" in the other two profiles.
        putStringPref(context, edit, R.string.pk_refresh_projects_quiet_period, "32");
        putStringPref(context, edit, R.string.pk_refresh_project_content_quiet_period, "72");
        putStringPref(context, edit, R.string.pk_refresh_activity_stream_quiet_period, "11");
        putStringPref(context, edit, R.string.pk_refresh_issue_detail_quiet_period, "11");
        putStringPref(context, edit, R.string.pk_refresh_issues_quiet_period, "11");
        putStringPref(context, edit, R.string.pk_sync_interval, "21");

        // All profile values go out in one commit; markSettingsChanged then commits its counter
        // separately.
        edit.commit();

        markSettingsChanged(context, prefs);
    }

    /**
     * Moderate profile: like full, but project refresh, project content refresh and related-issue
     * download are off. pk_sync_wifi, pk_sync_starred_only and the starred-filter re-query are on.
     * The projects quiet period is 72, and the activity, issue and issue detail quiet periods rise
     * from 11 to 21.
     */
    public static void applyModerateSyncProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        putBooleanPref(context, edit, R.string.pk_sync_activity_streams, true);
        putBooleanPref(context, edit, R.string.pk_refresh_issue_detail, true);
        putBooleanPref(context, edit, R.string.pk_refresh_issues, true);
        putBooleanPref(context, edit, R.string.pk_refresh_projects, false);
        putBooleanPref(context, edit, R.string.pk_refresh_project_content, false);
        putBooleanPref(context, edit, R.string.pk_refresh_activity_stream, true);
        putBooleanPref(context, edit, R.string.pk_sync_issue_details, true);
        putBooleanPref(context, edit, R.string.pk_sync_enabled, true);
        putBooleanPref(context, edit, R.string.pk_always_download_attachment, true);
        putBooleanPref(context, edit, R.string.pk_always_download_icon, true);
        putBooleanPref(context, edit, R.string.pk_sync_issue_watchers, true);
        putBooleanPref(context, edit, R.string.pk_sync_wifi, true);
        putBooleanPref(context, edit, R.string.pk_sync_starred_only, true);
        putBooleanPref(context, edit, R.string.pk_jira_download_related_issues, false);
        putBooleanPref(context, edit, R.string.pk_jira_keep_starred, true);
        putBooleanPref(context, edit, R.string.pk_jira_download_attachments, true);
        putBooleanPref(context, edit, R.string.pk_query_filters_after_change, true);
        putBooleanPref(context, edit, R.string.pk_query_starred_filters_after_change, true);
        putStringPref(context, edit, R.string.pk_refresh_projects_quiet_period, "72");
        putStringPref(context, edit, R.string.pk_refresh_project_content_quiet_period, "72");
        putStringPref(context, edit, R.string.pk_refresh_activity_stream_quiet_period, "21");
        putStringPref(context, edit, R.string.pk_refresh_issue_detail_quiet_period, "21");
        putStringPref(context, edit, R.string.pk_refresh_issues_quiet_period, "21");
        putStringPref(context, edit, R.string.pk_sync_interval, "21");
        edit.commit();

        markSettingsChanged(context, prefs);
    }

    /**
     * Minimal profile: every boolean key is off, including pk_sync_enabled, except issue detail
     * refresh, pk_sync_wifi, pk_sync_starred_only, keep-starred and the starred-filter re-query;
     * the activity, issue and issue detail quiet periods are 41.
     */
    public static void applyMinimalSyncProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        putBooleanPref(context, edit, R.string.pk_sync_activity_streams, false);
        putBooleanPref(context, edit, R.string.pk_refresh_issue_detail, true);
        putBooleanPref(context, edit, R.string.pk_refresh_issues, false);
        putBooleanPref(context, edit, R.string.pk_refresh_projects, false);
        putBooleanPref(context, edit, R.string.pk_refresh_project_content, false);
        putBooleanPref(context, edit, R.string.pk_refresh_activity_stream, false);
        putBooleanPref(context, edit, R.string.pk_sync_issue_details, false);
        putBooleanPref(context, edit, R.string.pk_sync_enabled, false);
        putBooleanPref(context, edit, R.string.pk_always_download_attachment, false);
        putBooleanPref(context, edit, R.string.pk_always_download_icon, false);
        putBooleanPref(context, edit, R.string.pk_sync_issue_watchers, false);
        putBooleanPref(context, edit, R.string.pk_sync_wifi, true);
        putBooleanPref(context, edit, R.string.pk_sync_starred_only, true);
        putBooleanPref(context, edit, R.string.pk_jira_download_related_issues, false);
        putBooleanPref(context, edit, R.string.pk_jira_keep_starred, true);
        putBooleanPref(context, edit, R.string.pk_jira_download_attachments, false);
        putBooleanPref(context, edit, R.string.pk_query_filters_after_change, false);
        putBooleanPref(context, edit, R.string.pk_query_starred_filters_after_change, true);
        putStringPref(context, edit, R.string.pk_refresh_projects_quiet_period, "72");
        putStringPref(context, edit, R.string.pk_refresh_project_content_quiet_period, "72");
        putStringPref(context, edit, R.string.pk_refresh_activity_stream_quiet_period, "41");
        putStringPref(context, edit, R.string.pk_refresh_issue_detail_quiet_period, "41");
        putStringPref(context, edit, R.string.pk_refresh_issues_quiet_period, "41");
        // The sync interval is "21" in all three profiles, so switching profile never changes it.
        putStringPref(context, edit, R.string.pk_sync_interval, "21");
        edit.commit();
        markSettingsChanged(context, prefs);
    }

    /**
     * Resolves the resource id to its key string before writing; nothing is committed here,
     * because the caller commits the whole batch once.
     */
    private static void putBooleanPref(Context context, SharedPreferences.Editor editor, int key, boolean value) {
        editor.putBoolean(context.getString(key), value);
    }

    /**
     * Same as putBooleanPref, for string values.
     */
    private static void putStringPref(Context context, SharedPreferences.Editor editor, int key, String value) {
        editor.putString(context.getString(key), value);
    }
}
