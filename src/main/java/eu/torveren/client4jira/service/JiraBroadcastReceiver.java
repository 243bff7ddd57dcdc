/*
 * Reacts to boot, custom schedule and sync actions, and network changes. After boot and on
 * SCHEDULE_SYNC, scheduleSync registers the sync account and sets either a one-off alarm for the
 * end of a quiet period or a periodic sync; on boot a ScheduleSyncTask also runs. That alarm fires
 * the SYNC action back into this receiver, which requests a sync for the provider authority. When
 * a network becomes usable and no reconnect was handled in the last 20 seconds, queued comments
 * and worklogs are sent according to preferences, and a sync that was missed earlier is requested.
 */
package eu.torveren.client4jira.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.ScheduleSyncTask;

import java.text.SimpleDateFormat;

/**
 * Receives boot, sync and connectivity events
 */
public class JiraBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      scheduleSync(context);
      ScheduleSyncTask task = new ScheduleSyncTask();
      task.execute(context);
    } else if ("eu.torveren.client4jira.SCHEDULE_SYNC".equals(action)) {
      scheduleSync(context);
    } else if ("eu.torveren.client4jira.SYNC".equals(action)) {
      ContentResolver.requestSync(
        AppUtils.getSyncAccount(),
        "eu.torveren.client4jira.provider.JiraClientProvider",
        Bundle.EMPTY
      );
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      // Events flagged as having no connectivity at all are ignored.
      if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        SharedPreferences preferences = AppUtils.getDefaultPreferences(context);
        // The default of now minus 30 s makes the very first event pass the 20 s check below.
        long lastConnChange = preferences.getLong("pk_last_connectivity_changed", System.currentTimeMillis() - 30000);
        // Reconnects within 20 s of the last handled one are dropped: if one was handled at time
        // t, an event at t+15 s is ignored and one at t+25 s is handled. The time is saved only
        // for events that pass.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected() &&
          NetworkInfo.DetailedState.CONNECTED.equals(activeNetworkInfo.getDetailedState()) &&
          AppUtils.isSyncAllowed(context) && System.currentTimeMillis() - lastConnChange > 20000) {
          // commit writes synchronously, so a broadcast arriving right after this one already sees
          // the new time.
          preferences.edit().putLong("pk_last_connectivity_changed", System.currentTimeMillis()).commit();
          JiraLog.debugTagged("WIFI", "GO GO GO");
          if (AppUtils.getBooleanPreference(context, R.string.pk_wifi_reconnect_send_comments, true)) {
            AppUtils.syncAllQueuedComments(context);
          }
          if (AppUtils.getBooleanPreference(context, R.string.pk_wifi_reconnect_send_worklogs, false)) {
            AppUtils.syncAllWorklogs(context);
          }
          boolean syncAfterReconnect = AppUtils.getBooleanPreference(context, R.string.pk_wifi_reconnect_sync, true);
          // The flag is cleared before the sync is requested, so each missed sync triggers at most
          // one request here.
          boolean missedLastSync = AppUtils.getBooleanPreferenceByKey(context, "missed_last_sync", false);
          if (missedLastSync && syncAfterReconnect) {
            AppUtils.setBooleanPreferenceByKey(context, "missed_last_sync", false);
            ContentResolver.requestSync(
              AppUtils.getSyncAccount(),
              "eu.torveren.client4jira.provider.JiraClientProvider",
              Bundle.EMPTY
            );
          }
        }
      }
    }
  }

  private void scheduleSync(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    boolean syncEnabled = sp.getBoolean(context.getString(R.string.pk_sync_enabled), false);
    Account syncAccount = AppUtils.getSyncAccount();
    AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    // addAccountExplicitly returns true only when it adds the account, so automatic sync is
    // switched on just that first time.
    if (am.addAccountExplicitly(syncAccount, null, null)) {
      ContentResolver.setSyncAutomatically(syncAccount, "eu.torveren.client4jira.provider.JiraClientProvider", true);
      JiraLog.debug("Add sync account");
    }
    if (syncEnabled) {
      // A positive quiet-period end sets a one-off alarm at that time instead of adding a periodic
      // sync.
      long quietPeriodEnd = AppUtils.getQuietPeriodEnd(context);
      if (quietPeriodEnd > 0) {
        scheduleNextSync(context, quietPeriodEnd);
      } else {
        String syncInterval = sp.getString(context.getString(R.string.pk_sync_interval), "2h");
        // addPeriodicSync takes seconds, so the parsed milliseconds are divided by 1000; for
        // example, 7,200,000 ms becomes 7200 s.
        int interval = (int) (AppUtils.parsePeriodMillis(syncInterval) / 1000);
        ContentResolver.addPeriodicSync(syncAccount, "eu.torveren.client4jira.provider.JiraClientProvider", Bundle.EMPTY, interval);
      }
    } else {
      // This builds the same request code and action as scheduleNextSync, so the cancel matches
      // and removes a pending quiet-period alarm.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("eu.torveren.client4jira.SYNC"), PendingIntent.FLAG_UPDATE_CURRENT);
      ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
      ContentResolver.removePeriodicSync(syncAccount, "eu.torveren.client4jira.provider.JiraClientProvider", Bundle.EMPTY);
    }
  }

  private void scheduleNextSync(Context context, long nextTime) {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and cancel-then-set keeps
    // at most one pending SYNC alarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("eu.torveren.client4jira.SYNC"), PendingIntent.FLAG_UPDATE_CURRENT);
    JiraLog.info("Next sync scheduled to: ", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(nextTime));
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmMgr.cancel(pendingIntent);
    // RTC does not wake the device; the alarm is delivered at the first wake-up after nextTime.
    alarmMgr.set(AlarmManager.RTC, nextTime, pendingIntent);
  }

}
