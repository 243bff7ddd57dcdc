/*
 * ContentObserver that keeps a JqlSearch's issue count label current. On each change notification
 * it queries the filtered-issues provider view for the search's filter id with the search's
 * countProjection, reads one integer from the first row, and shows it through a plural string
 * resource. The Handler given to the constructor sets the thread onChange runs on.
 */
package eu.torveren.client4jira;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import eu.torveren.client4jira.provider.ProviderView;

class FilteredIssuesObserver extends ContentObserver {

    final JqlSearch search;

    FilteredIssuesObserver(JqlSearch jqlSearch, Handler handler) {
        super(handler);
        search = jqlSearch;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        ContentResolver resolver = search.getContentResolver();

        Uri uri = ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, search.filterId);
        Cursor cursor = resolver.query(uri, search.countProjection, null, null, null);
        // Assumes the query returns a cursor with at least one row.
        cursor.moveToFirst();
        // The count is the first column of countProjection.
        int count = cursor.getInt(0);
        cursor.close();

        // The count both picks the plural form and fills the format argument; in English a count
        // of 1 takes the singular text and 5 the plural.
        search.issueCountView.setText(
                search.getResources().getQuantityString(
                        R.plurals.issues_count, count, Integer.valueOf(count)
                )
        );
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
    }

}
