/*
 * Refreshes server metadata for each account id passed in. For each account it updates the account
 * row from the server info, then resolves the current user. Next, one JiraSyncer syncs filters,
 * project headers, resolutions, statuses, priorities, issue types, link types and field metadata,
 * and finally each stored project of the account. A failure in server info or in any account-level
 * sync ends the whole task with code 2, or 3 for an untrusted certificate, so later accounts are
 * not refreshed. Failures in the user lookup or in a single project are only logged.
 */
package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.json.JsonServerInfo;
import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraSyncer;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;

public class RefreshServerInfoTask extends AbstractJsonTask<Long> {

   public RefreshServerInfoTask(Context context) {
      super(context, 0);
   }

   @Override protected int getErrorMessageId() {
      return R.string.err_server_info_failed;
   }

   @Override protected Integer doInBackground(Long... params1) {return refreshServerInfo(params1);}

   @SuppressWarnings("unchecked")
   protected Integer refreshServerInfo(Long... params) {
      JiraLog.debug("Server metadata refresh started");

      JiraSyncer jiraSyncer = new JiraSyncer();

      // Accounts are handled in the order given; an empty array returns 0 without any work.
      for (Long accountId : params) {
         setAccountId(accountId);
         // An account with no client after setAccountId is skipped without changing the result
         // code.
         if (jira == null) {
            continue;
         }

         try { // get server info, update account
            JsonServerInfo serverInfo = jira.getServerInfo();
            Uri accountUri = ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId);
            // check if user has set a custom name
            Cursor accountCursor = contentResolver.query(accountUri, new String[]{"name"}, null, null, null);
            String accountName = null;
            if (accountCursor.moveToFirst()) {
               accountName = accountCursor.getString(0);
            }
            accountCursor.close();

            ContentValues accountValues = new ContentValues();
            accountValues.put("_id", accountId);
            // A blank or whitespace-only name, or a missing account row, counts as unset and takes
            // the server title. For example, "  " becomes serverTitle, while "Work" is kept.
            accountValues.put("name", (accountName == null || accountName.trim().isEmpty()) ? serverInfo.serverTitle : accountName);
            accountValues.put("partner_name", serverInfo.buildPartnerName);
            accountValues.put("server_version", serverInfo.version);
            accountValues.put("base_url", serverInfo.baseUrl);
            contentResolver.update(accountUri, accountValues, null, null);

         } catch (UntrustedCertificateException e) {
            // Keeps the offending certificates on the task and returns 3 at once, skipping all
            // remaining steps and accounts.
            setWrongCerts(e.getCertificates());
            return 3;
         } catch (Exception e) {
            syncError("Failed to get server info", e);
            return 2;
         }

         // update user
         if (jira.getUsername() != null) {
            // Runs only when the client has a username. Errors here are logged and the refresh
            // goes on, and a null user id leaves user_id unchanged.
            try {
               JsonUser user = jira.getCurrentUser();
               // analyze and resolve user's data
               Long userId = new IssueSyncer(getContext(), accountId).resolveUserId(user);
               // update account
               if (userId != null) {
                  ContentValues accountValues = new ContentValues();
                  accountValues.put("user_id", userId);
                  contentResolver.update(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId), accountValues, null, null);
                  JiraLog.verbose("User id is: ", userId);
               }
            } catch (Exception e) {
               JiraLog.errorWithThrowable("Failed to get user info", e);
            }
         }

         // The syncs below run in a fixed order, and each returns 2 on failure. Data stored by
         // earlier steps stays, while later steps for this account and all following accounts are
         // skipped.
         try {
            jiraSyncer.syncFilters(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get favorite filters", e);
            return 2;
         }

         // get projects
         try {
            // Must run before the project loop below, which reads the project rows of this account
            // back from the provider.
            jiraSyncer.syncProjectHeaders(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get projects", e);
            return 2;
         }

         // get resolutions
         try {
            jiraSyncer.syncResolutions(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get issue resolutions", e);
            return 2;
         }

         // get statuses
         try {
            jiraSyncer.syncStatuses(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get issue statuses", e);
            return 2;
         }

         // get priorities
         try {
            jiraSyncer.syncPriorities(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get issue priorities", e);
            return 2;
         }

         // get issue types
         try {
            jiraSyncer.syncIssueTypes(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get issue types", e);
            return 2;
         }

         // get issue link types
         try {
            jiraSyncer.syncIssueLinkTypes(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get issue link types", e);
            return 2;
         }

         // get fields
         try {
            jiraSyncer.syncFieldMetas(getContext(), contentResolver, jira, accountId);
         } catch (Exception e) {
            syncError("Failed to get fields", e);
            return 2;
         }

         // get project info, assignees and statuses
         Cursor projectCursor = contentResolver.query(ProjectTable.CONTENT_URI, SqlUtils.PROJECTION_ID,
            "account_id=?", SqlUtils.idArgs(accountId), null);

         // Each project's failure is logged and the loop moves on. last_refresh is written only
         // when all three project syncs succeed for that project.
         while (projectCursor.moveToNext()) {
            long projectId = projectCursor.getLong(0);
            try {
               jiraSyncer.syncProject(getContext(), contentResolver, jira, projectId);
               jiraSyncer.syncAssignableUsers(getContext(), contentResolver, jira, projectId);
               jiraSyncer.syncProjectStatuses(getContext(), contentResolver, jira, projectId);

               ContentValues projectValues = new ContentValues();
               projectValues.put("last_refresh", System.currentTimeMillis());
               contentResolver.update(
                  ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                  projectValues, null, null);
            } catch (Exception e) {
               JiraLog.errorWithThrowable("Failed to get project Info or Assignees", e);
            }
         }

         projectCursor.close();
      }

      JiraLog.debug("Server metadata refresh finished");

      // 0 means every account either finished all account-level steps or was skipped for having no
      // client.
      return 0;
   }


}
