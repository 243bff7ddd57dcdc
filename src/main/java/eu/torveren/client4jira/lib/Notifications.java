/*
 * Builds and posts the app's status bar notifications from issue, filter, project and account rows
 * read through a ContentResolver. Each public static method works on its own: it runs count
 * queries, joins the non-empty plural-formatted fragments with "; ", and then either posts a
 * notification or cancels the one it owns. Summary and watched notifications use the tag "JIRAC"
 * with the fixed ids -50 and -100. Filter notifications use the same tag with the id stored in the
 * filter row, and tracking notifications use an untagged caller-supplied id, so none of them
 * replaces another. Tapping opens Launcher or TrackIssue, with extras that choose the screen to
 * show.
 */
package eu.torveren.client4jira.lib;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import eu.torveren.client4jira.Launcher;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.TrackIssue;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * Holds no state; every call reads fresh counts, so calling a method again rebuilds and replaces
 * its notification.
 */
public class Notifications {

	/**
	 * Counts new, starred, unread and heavily discussed issues, then posts one summary under tag
	 * "JIRAC" and id -50, or posts nothing when every count is zero. The counts overlap: an issue
	 * with viewed=0 is both new and unread. Each cursor is closed before the variable is
	 * reassigned to the next query.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showSummaryNotification(final Context context, final ContentResolver contentResolver) {
		NotificationCompat.Builder builder;
		PendingIntent pendingIntent = null;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_notif);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Resources resources = context.getResources();
		StringBuilder contextTextBuilder = new StringBuilder();

		Cursor cursor = null;
		int newCount = 0;
		int unreadCount = 0;
		int starred = 0;
		int discussed;
		int disussedComments;
		long discussedFromDate;

		// Only the row count is used, so a null projection is enough; the same holds for every
		// count query in this class.
		cursor = contentResolver.query(IssueTable.CONTENT_URI, null, "viewed=0", null, null);
		newCount = cursor.getCount();
		if (newCount > 0) {
			contextTextBuilder.append(resources.getQuantityString(R.plurals.new_issues, newCount, newCount)).append("; ");
		}
		cursor.close();

		// The block below also sets showStarred back to false when no starred issue matches, so
		// afterwards it means there is a starred fragment to link.
		boolean showStarred = false;
		if (!sharedPreferences.getBoolean(context.getString(R.string.pk_sync_notify_starred), true)) {
			showStarred = true;
		}
		JiraLog.debugTagged("NOTIFY", "Show starred ", showStarred);
		if (showStarred) {
			cursor = contentResolver.query(IssueTable.CONTENT_URI, null,
					"(viewed=0 OR updated>viewed OR created>viewed) AND star=1", null, null);
			starred = cursor.getCount();
			if (starred > 0) {
				contextTextBuilder.append(resources.getQuantityString(R.plurals.starred_issues, starred, starred)).append("; ");
			} else {
				showStarred = false;
			}
			cursor.close();
		}

		// Unread covers issues never viewed plus those created or updated after their viewed time,
		// so it always includes the new ones counted above.
		cursor = contentResolver.query(IssueTable.CONTENT_URI, null,
				"viewed=0 OR updated>viewed OR created>viewed", null, null);
		unreadCount = cursor.getCount();
		if (unreadCount > 0) {
			contextTextBuilder.append(resources.getQuantityString(R.plurals.unread_issues, unreadCount, unreadCount)).append("; ");
		}
		cursor.close();

		discussedFromDate = AppUtils.getDiscussedSinceMillis(context, sharedPreferences);
		// The GROUP BY and HAVING clauses ride in the selection string, so the cursor has one row
		// per issue with more than disussedComments comments created after discussedFromDate, and
		// getCount gives the issue count. With the default "3", an issue needs at least four
		// recent comments. A non-numeric preference makes Integer.valueOf throw
		// NumberFormatException.
		disussedComments = Integer.valueOf(sharedPreferences.getString(context.getString(R.string.pk_jira_discussed_comments), "3"));
		cursor = contentResolver.query(ProviderView.HOT_COMMENTS_ISSUES.uri, SqlUtils.PROJECTION_COUNT_COMMENTS,
				"comment_created>? GROUP BY _id HAVING CNT > " + disussedComments, SqlUtils.idArgs(discussedFromDate), null);
		discussed = cursor.getCount();
		if (discussed > 0) {
			contextTextBuilder.append(resources.getQuantityString(R.plurals.hot_issues, discussed, discussed)).append("; ");
		}
		cursor.close();

		// Every fragment ends with "; ", so dropping the last two characters leaves the fragments
		// joined by "; " with no trailing separator. For example, three new and five unread issues
		// give two fragments, and only the separator between them survives.
		if (contextTextBuilder.length() != 0) {
			contextTextBuilder.delete(contextTextBuilder.length() - 2, contextTextBuilder.length());
			builder.setContentText(contextTextBuilder.toString());

			JiraLog.debugTagged("NOTIFY", "Starred ", starred, " unread ", unreadCount, " discussed ", discussed);
			// arcs counts the tap targets built below. Each target opens Launcher with a LAUNCH
			// extra that picks the screen (2 starred, 3 unread, 4 discussed) and has its own
			// request code (10, 20 or 30), so FLAG_UPDATE_CURRENT updates only its own
			// PendingIntent. Because new issues are always unread, non-empty text guarantees that
			// arcs is at least 1.
			int arcs = 0;
			PendingIntent pendingStarrredIntent = null;
			PendingIntent pendingUnreadIntent = null;
			PendingIntent pendingDiscussedIntent = null;
			Intent tabIntent;
			if (showStarred && starred > 0) {
				tabIntent = new Intent(context, Launcher.class);
				tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				tabIntent.putExtra("LAUNCH", 2);
				tabIntent.putExtra("CANCEL", true);
				pendingStarrredIntent = PendingIntent.getActivity(context, 10, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
				arcs = 1;
			}
			if (unreadCount > 0) {
				tabIntent = new Intent(context, Launcher.class);
				tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				tabIntent.putExtra("LAUNCH", 3);
				tabIntent.putExtra("CANCEL", true);
				pendingUnreadIntent = PendingIntent.getActivity(context, 20, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
				arcs++;
			}
			if (discussed > 0) {
				tabIntent = new Intent(context, Launcher.class);
				tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				tabIntent.putExtra("LAUNCH", 4);
				tabIntent.putExtra("CANCEL", true);
				pendingDiscussedIntent = PendingIntent.getActivity(context, 30, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
				arcs++;
			}

			// With one target, tapping the notification opens that target directly, and the nested
			// ternary returns whichever of the three is non-null. With two or three, tapping the
			// body opens a plain Launcher and each target becomes an action button.
			if (arcs == 1) {
				pendingIntent = pendingStarrredIntent == null ? (pendingUnreadIntent == null ? pendingDiscussedIntent : pendingUnreadIntent)
						: pendingStarrredIntent;
			} else {
				Intent newIntent = new Intent(context, Launcher.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching request code 5 and
				// this intent before creating a new one.
				pendingIntent = PendingIntent.getActivity(context, 5, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				// notification actions need Jelly Bean or later
				if (AppUtils.isApi16OrLater()) {
					if (pendingStarrredIntent != null) {
						builder.addAction(R.drawable.btn_rating_star_off_normal_holo_light, context.getString(R.string.starred), pendingStarrredIntent);
					}
					if (pendingUnreadIntent != null) {
						builder.addAction(R.drawable.ic_menu_goto, context.getString(R.string.unread_issues), pendingUnreadIntent);
					}
					if (pendingDiscussedIntent != null) {
						builder.addAction(R.drawable.ic_menu_start_conversation, context.getString(R.string.discussed_issues), pendingDiscussedIntent);
					}
				}
			}

			builder.setContentIntent(pendingIntent);
			// Reusing tag "JIRAC" with id -50 replaces the previous summary instead of adding a
			// second one.
			nm.notify("JIRAC", -50, builder.build());
		}
	}

	/**
	 * Builds or cancels the notification for one filter row, using the name, sound, owning project
	 * or account and notification id stored in that row. The notification is cancelled when the
	 * row's notification column is not 1, or when no issue in the filter is new or updated.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void updateFilterNotification(final Context context, final ContentResolver contentResolver, final long filterId) {
		NotificationCompat.Builder builder;
		PendingIntent pendingIntent;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.ic_notif);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Resources resources = context.getResources();
		StringBuilder contextTextBuilder = new StringBuilder();

		Cursor cursor = null;
		int newCount = 0;
		int notificationId = 0;

		String notificationSound = null;
		long projectId = 0l;
		long accountId = 0l;

		boolean notify = false;
		String name = null;
		// Falls back to six hours (21600000 ms) before now when no sync time is stored. The filter
		// row's last_refresh overrides this value, and it is only logged.
		long lastRefresh = sharedPreferences.getLong(context.getString(R.string.pk_last_sync), (System.currentTimeMillis() - 21600000L));

		cursor = contentResolver.query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId), null, null, null, null);
		// When the filter row is missing, notify stays false and notificationId stays 0, so the
		// cancel below targets id 0 under the tag.
		if (cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex("name"));
			notify = cursor.getShort(cursor.getColumnIndex("notification")) == 1;
			notificationSound = cursor.getString(cursor.getColumnIndex("notification_sound"));
			projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
			accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
			notificationId = cursor.getInt(cursor.getColumnIndex("notification_id"));
			lastRefresh = cursor.getLong(cursor.getColumnIndex("last_refresh"));
		}
		cursor.close();

		JiraLog.debug("Last sync: ", DateUtils.formatDateTime(context, lastRefresh, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

		if (!notify) {
			nm.cancel("JIRAC", notificationId);
		} else {
			// A project prefixes the filter name as "project: filter", taken from column 3 of
			// PROJECTION_ISSUE. Only when there is no project is an account name appended in
			// parentheses.
			if (projectId != 0l) {
				cursor = contentResolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), SqlUtils.PROJECTION_ISSUE, null, null, null);
				if (cursor.moveToFirst()) {
					name = cursor.getString(3) + ": " + name;
				}
				cursor.close();
			} else if (accountId != 0l) {
				cursor = contentResolver.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId), SqlUtils.PROJECTION_NAME, null, null, null);
				if (cursor.moveToFirst()) {
					name = name + " (" + cursor.getString(0) + ")";
				}
				cursor.close();
			}

			builder.setContentTitle(name);

			// Appending the filter id to FILTERED_ISSUES limits both counts to that filter's
			// issues.
			cursor = contentResolver.query(ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filterId), null, "viewed=0", null,
					null);
			newCount = cursor.getCount();
			if (newCount > 0) {
				contextTextBuilder.append(resources.getQuantityString(R.plurals.new_issues, newCount, newCount)).append("; ");
			}
			cursor.close();

			int updatedCount;
			// viewed<>0 excludes the issues already counted as new, so the two fragments never
			// count the same issue.
			cursor = contentResolver.query(ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filterId), null,
					"viewed<>0 AND (updated>viewed OR created>viewed)",
					null, null);
			updatedCount = cursor.getCount();
			if (updatedCount > 0) {
				contextTextBuilder.append(resources.getQuantityString(R.plurals.updated_issues, updatedCount, updatedCount));
			}
			cursor.close();

			if (contextTextBuilder.length() == 0) {
				nm.cancel("JIRAC", notificationId);
			} else {
				// The updated fragment has no trailing separator, so trimming is needed only when
				// the new-issue fragment ends the text, for example when two issues are new and
				// none are updated.
				if (contextTextBuilder.toString().endsWith("; ")) {
					contextTextBuilder.delete(contextTextBuilder.length() - 2, contextTextBuilder.length());
				}
				builder.setContentText(contextTextBuilder.toString());

				// A null sound column leaves setSound uncalled on the builder.
				if (notificationSound != null) {
					builder.setSound(Uri.parse(notificationSound));
				}

				Intent newIntent = new Intent(context, Launcher.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				newIntent.putExtra("LAUNCH", 10000);
				newIntent.putExtra("filter_updated", true);
				newIntent.putExtra("id", filterId);
				// LAUNCH 10000 with filter_updated and id tells Launcher which filter to open. The
				// data URI makes the intent differ for each filter, so request code 1 with
				// FLAG_CANCEL_CURRENT replaces only this filter's earlier PendingIntent.
				newIntent.setData(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId));
				pendingIntent = PendingIntent.getActivity(context, 1, newIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

				builder.setContentIntent(pendingIntent);
				nm.notify("JIRAC", notificationId, builder.build());
			}
		}
	}

	/**
	 * Posts a notification for one issue that opens TrackIssue for its local row when tapped. It
	 * is untagged and uses idMessage as its id; an idMessage of 0 is logged as an error, but the
	 * notification is still posted.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showTrackingNotification(final Context context, final long localId, final String project, final String issueKey, final int idMessage,
			final Long jiraId) {
		if (idMessage == 0) {
			JiraLog.error("Cannot set tracking issue notification, messageId is 0");
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Intent trackIssueIntent = new Intent(context, TrackIssue.class);
		trackIssueIntent.putExtra("id", localId);
		// CLEAR_TOP with NEW_TASK finishes any activities above an existing TrackIssue in its task
		// instead of stacking another one on top.
		trackIssueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIssueIntent.setData(ContentUris.withAppendedId(IssueTable.CONTENT_URI, localId));
		PendingIntent pi = PendingIntent.getActivity(context, 1, trackIssueIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pi);
		builder.setContentTitle(issueKey);
		builder.setContentText(project);
		// setOngoing stops the user from swiping the notification away; it stays until it is
		// cancelled with the same id.
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.track_issue_notif);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(idMessage, builder.build());
	}

	/**
	 * Counts unviewed or changed issues that are watched and, when starred is not treated as
	 * watched, those that are starred. It then posts a notification under tag "JIRAC" and id -100,
	 * or cancels it when both counts are zero. Until the preferences are changed, their defaults
	 * turn watched and starred on and starred-is-watched off.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showWatchedNotification(final Context context, final ContentResolver contentResolver) {
		NotificationCompat.Builder builder;
		PendingIntent pendingIntent, pendingStarrredIntent = null, pendingWatchedIntent = null;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean showStarred = sharedPreferences.getBoolean(context.getString(R.string.pk_sync_notify_starred), true);
		final boolean showWatched = sharedPreferences.getBoolean(context.getString(R.string.pk_sync_notify_watched), true);
		final boolean starredIsWatched = sharedPreferences.getBoolean(context.getString(R.string.pk_jira_starred_is_watched), false);

		Cursor cursor;
		int watched = 0;
		int starred = 0;

		if (showWatched) {
			cursor = contentResolver.query(IssueTable.CONTENT_URI, null, "(viewed=0 OR updated>viewed OR created>viewed) AND watching=1", null, null);
			watched = cursor.getCount();
			cursor.close();
		}

		if (showStarred && !starredIsWatched) {
			cursor = contentResolver.query(IssueTable.CONTENT_URI, null,
					"(viewed=0 OR updated>viewed OR created>viewed) AND star=1", null, null);
			starred = cursor.getCount();
			cursor.close();
		}

		JiraLog.debugTagged("NOTIFY", "STARRED/WATCH starred ", starred, " watched ", watched);
		if (watched == 0 && starred == 0) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel("JIRAC", -100);
		} else {
			Resources resources = context.getResources();
			StringBuilder contextTextBuilder = new StringBuilder();
			// LAUNCH 6 selects the watched screen and LAUNCH 2 the starred one, the same value the
			// summary's starred target uses.
			if (watched > 0) {
				contextTextBuilder.append(resources.getQuantityString(R.plurals.watched_issues_updated, watched, watched)).append("; ");
				Intent newIntent = new Intent(context, Launcher.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				newIntent.putExtra("LAUNCH", 6);
				newIntent.putExtra("filter_updated", true);
				// A request code of its own: with the summary's 30 (discussed) this intent would replace that one's extras.
				pendingWatchedIntent = PendingIntent.getActivity(context, 40, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			}
			if (starred > 0) {
				contextTextBuilder.append(resources.getQuantityString(R.plurals.starred_issues_updated, starred, starred)).append("; ");
				Intent newIntent = new Intent(context, Launcher.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				newIntent.putExtra("LAUNCH", 2);
				newIntent.putExtra("filter_updated", true);
				// Request code 10 and the same Launcher component match the summary's starred
				// PendingIntent, so with FLAG_UPDATE_CURRENT whichever is built later replaces the
				// other's extras.
				pendingStarrredIntent = PendingIntent.getActivity(context, 10, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true);
			builder.setContentTitle(context.getString(R.string.app_label));
			builder.setSmallIcon(R.drawable.ic_notif);
			// This branch always appends at least one fragment, so removing the trailing "; "
			// never goes below index zero.
			contextTextBuilder.delete(contextTextBuilder.length() - 2, contextTextBuilder.length());
			builder.setContentText(contextTextBuilder.toString());

			// When exactly one count is non-zero, tapping opens that list directly. When both are
			// non-zero, tapping the body opens a plain Launcher and the two lists become action
			// buttons.
			if (watched == 0 || starred == 0) {
				if (watched > 0) {
					builder.setContentIntent(pendingWatchedIntent);
				}
				if (starred > 0) {
					builder.setContentIntent(pendingStarrredIntent);
				}
			} else {
				// notification actions need Jelly Bean or later
				if (AppUtils.isApi16OrLater()) {
					builder.addAction(android.R.drawable.ic_menu_view, context.getString(R.string.m_watched_issues), pendingWatchedIntent);
					builder.addAction(R.drawable.btn_rating_star_off_normal_holo_light, context.getString(R.string.starred), pendingStarrredIntent);
				}

				Intent newIntent = new Intent(context, Launcher.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				pendingIntent = PendingIntent.getActivity(context, 1, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pendingIntent);
			}
			// The fixed id -100 under "JIRAC" keeps this notification apart from the summary at
			// -50 and lets the cancel above remove it.
			nm.notify("JIRAC", -100, builder.build());
		}
	}
}
