/*
 * OK handler for the restore-filters dialog. It reads the ids of the checked rows in the dialog's
 * list, sets hidden to false on each matching filter row, then dismisses the dialog.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import eu.torveren.client4jira.provider.FilterTable;

class RestoreFiltersClickListener implements DialogInterface.OnClickListener {
    final RestoreFiltersDialog dialog;
    final View view;

    RestoreFiltersClickListener(RestoreFiltersDialog dialog, View view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dlg, int i) {
        try {
            ListView filterList = (ListView) view.findViewById(android.R.id.list);
            // getCheckedItemIds returns adapter row ids, which are filter _id values because the
            // list is cursor-backed; each id gets its own update call.
            long[] items = filterList.getCheckedItemIds();
            ContentResolver cr = dialog.getActivity().getContentResolver();
            ContentValues val = new ContentValues();
            val.put("hidden", false);
            for (long item : items) {
                cr.update(ContentUris.withAppendedId(FilterTable.CONTENT_URI, item), val, null, null);
            }
            dlg.dismiss();
        } catch (Exception ex) {
            // failures are ignored
        }
    }
}
