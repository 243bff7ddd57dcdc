/*
 * Resolves an incoming browse URL to an issue. It matches the URL's host against the stored
 * accounts, checks the path, and then either opens the locally stored issue or starts fetching it.
 * Results go into the catcher's accountId, issueId and projectId fields, which are reset to 0
 * before each lookup. Progress and errors are shown on the catcher's screen.
 */
package eu.torveren.client4jira;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.task.FetchIssuesTask;

import java.util.List;

class UrlCatchLoader implements Runnable {
	final UrlCatcher catcher;
	final Activity activity;
	
	UrlCatchLoader(final UrlCatcher catcher, final Activity activity) {
		this.catcher = catcher;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		final Uri url = catcher.getIntent().getData();
		TextView tv = (TextView) catcher.findViewById( R.id.url_catch_url );
		tv.setText( catcher.getString( R.string.msg_url_catch_url,
				String.valueOf( url ) ) );
		if (url != null) {
			catcher.accountId = 0;
			final String host = url.getHost();
			Cursor accounts = catcher.getContentResolver().query(
					AccountTable.CONTENT_URI, null, null, null, null );
			JiraLog.debug( new Object[] { "Server: ", host } );
			final int columnId = accounts
					.getColumnIndex( "_id" );
			final int columnUrl = accounts
					.getColumnIndex( "url" );
			// The first account whose URL host equals the link's host, ignoring case, wins; later
			// accounts with the same host are not considered.
			while (accounts.moveToNext()) {
				Uri accountUrl = null;
				// A stored URL that fails to parse is skipped instead of ending the search.
				try {
					accountUrl = Uri.parse( accounts.getString( columnUrl ) );
				} catch (Exception e) {
				}
				if (accountUrl != null
						&& host.equalsIgnoreCase( accountUrl.getHost() )) {
					catcher.accountId = accounts.getLong( columnId );
					break;
				}
			}
			accounts.close();
			// accountId stays 0 when no host matched, which leads to the server-not-found error
			// and shows the add-server button.
			if (catcher.accountId > 0) {
				tv = (TextView) catcher.findViewById( R.id.url_catch_msg );
				tv.setText( R.string.url_catch_checking_issue );
				List<String> segments = url.getPathSegments();
				// Only a path of exactly two segments that starts with browse is accepted. For
				// example, /browse/ABC-12 gives key ABC-12, while /browse and /jira/browse/ABC-12
				// are rejected.
				if (segments.size() != 2
						|| !"browse".equalsIgnoreCase( segments.get( 0 ) )) {
					catcher.showError( R.string.err_url_catch_url_parse_failed,
							catcher.getString( R.string.msg_url_catch_proper_url ) );
					return;
				}
				final String issueKey = url.getLastPathSegment();
				// The key is looked up only among issues that belong to the matched account.
				Cursor cursor = catcher.getContentResolver().query(
						IssueTable.CONTENT_URI,
						new String[] { "_id", "project_id",
								"account_id" },
						"key=? AND account_id=?", new String[] { issueKey,
								String.valueOf( catcher.accountId ) }, null );
				catcher.issueId = 0;
				catcher.projectId = 0;
				if (cursor.moveToFirst()) {
					catcher.issueId = cursor.getLong( cursor
							.getColumnIndex( "_id" ) );
					catcher.projectId = cursor.getLong( cursor
							.getColumnIndex( "project_id" ) );
				}
				cursor.close();
				// An issue that is not stored locally is fetched from the server by
				// FetchIssuesTask; a stored issue opens directly in the issue view.
				if (catcher.issueId == 0) {
					tv = (TextView) catcher.findViewById( R.id.url_catch_msg );
					tv.setText( catcher.getString(
							R.string.msg_url_catch_fetching_issue,
							issueKey ) );
					FetchIssuesTask task = new FetchIssuesTask( activity,
							catcher.accountId );
					task.execute( issueKey );
				} else if (catcher.issueId > 0) {
					Intent intent = new Intent( activity, IssueView.class );
					intent.putExtra( "account_id", catcher.accountId );
					// project_id is added only when the stored row had a positive project id.
					if (catcher.projectId > 0) {
						intent.putExtra( "project_id", catcher.projectId );
					}
					intent.putExtra( "id", catcher.issueId );
					catcher.startActivity( intent );
				} else {
					catcher.showErrorMessageResource( R.string.err_url_catch_generic_error );
				}
			} else {
				catcher.showError( R.string.err_url_catch_server_not_found,
						null );
				View button = catcher.findViewById( R.id.url_catch_add_server );
				button.setVisibility( View.VISIBLE );
			}
		} else {
			catcher.showError( R.string.err_url_catch_wrong_url, null );
		}
	}
	
}
