/*
 * Dialog that lets the user pick a sort field, a descending flag and a reset flag, then reports
 * them through SortByListener. onCreateDialog builds the list from the labels of sortFields and
 * keeps the views. onActivityCreated, which runs after it, reads the current order from a stored
 * filter row or from the arguments and pre-checks the matching field. SortByClickListener reads
 * the same views and maps the checked position back to a column name through sortFields.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueField;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SortByDialog extends DialogFragment {
    /**
     * Set by newInstance; when the fragment is recreated without it, onAttach falls back to the
     * hosting activity.
     */
    SortByListener listener;

    /**
     * Maps display labels to column names. Insertion order defines the list positions used both
     * here and in SortByClickListener.
     */
    static final LinkedHashMap<String, String>  sortFields = new LinkedHashMap<>();
    static {
        sortFields.put("Key", "key");
        sortFields.put("Assignee", IssueField.ASSIGNEE_NAME.toLowerName());
        sortFields.put("Created date", "created");
        sortFields.put("Updated date", "updated");
        sortFields.put("Issue Type", IssueField.ISSUE_TYPE.toLowerName());
        sortFields.put("Priority", IssueField.PRIORITY_ORDER.toLowerName());
        sortFields.put("Status", IssueField.STATUS_ORDER.toLowerName());
        sortFields.put("Resolution", IssueField.RESOLUTION_ORDER.toLowerName());
        sortFields.put("Resolution date", "resolution_date");
        sortFields.put("Due date", "due_date");
    }

    ArrayAdapter<String> adapter;
    CheckBox descendingBox;
    CheckBox resetBox;

    private ListView sortList;
    private long itemId;

    public static SortByDialog newInstance(SortByListener listener_) {
        SortByDialog dialog = new SortByDialog();
        dialog.listener = listener_;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String orderBy = null;
        // The caller must set the arguments. A positive "id" loads order_by from that filter row;
        // otherwise "ORDER_BY" is read directly. A missing filter row leaves the order null.
        itemId = getArguments().getLong("id");
        if (itemId > 0) {
            Cursor metadata = getActivity().getContentResolver()
                        .query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, itemId),
                                null,
                                null,
                                null,
                                null);
            if (metadata.moveToFirst()) {
                orderBy = metadata.getString(metadata.getColumnIndex("order_by"));
            }
            metadata.close();
        } else {
            orderBy = getArguments().getString("ORDER_BY");
        }
        JiraLog.debug("SORT BY: ", orderBy);
        // Relies on onCreateDialog having already created descendingBox, adapter and sortList.
        if (orderBy != null) {
            if (orderBy.endsWith("DESC")) {
                descendingBox.setChecked(true);
            }
            // Only the first word is matched against the column names, so "created DESC" checks
            // position 2 and ticks descending.
            String orderField = orderBy.split(" ")[0];
            int position = 0;
            // position counts the entries before the match. With no match it ends equal to the
            // size of sortFields, which is also the adapter count, so nothing is checked.
            for (String value : sortFields.values()) {
                if (!value.equals(orderField)) {
                    position++;
                } else {
                    break;
                }
            }
            if (position < adapter.getCount()) {
                sortList.setItemChecked(position, true);
                sortList.setSelectionFromTop(position, 0);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener from newInstance takes priority. Otherwise the activity must implement the
        // interface, and a ClassCastException with a clearer message is thrown if it does not.
        if (listener == null) {
            try {
                listener = (SortByListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement SortByListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter gets a copy of the labels in insertion order, which keeps list positions
        // aligned with sortFields.values().
        adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.select_dialog_singlechoice,
                new LinkedList<>(sortFields.keySet()));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_sort_by, null);
        sortList = (ListView) view.findViewById(android.R.id.list);
        sortList.setAdapter(adapter);

        builder.setTitle(R.string.sort_by);
        builder.setPositiveButton(android.R.string.ok,
                new SortByClickListener(this, view));
        builder.setNegativeButton(android.R.string.cancel, null);
        // The check boxes are kept as fields because both onActivityCreated and the click listener
        // read them.
        descendingBox = (CheckBox) view.findViewById(R.id.descending);
        resetBox = (CheckBox) view.findViewById(R.id.reset);
        builder.setView(view);

        return builder.create();
    }
}
