/*
 * Dialog fragment for editing the watchers of the issues passed in the "id" argument.
 * onCreateDialog builds the list of current watchers, the user search input and the watch-as-me
 * box. onActivityCreated, which runs afterwards, wires the search to the REST client and starts
 * WatcherLoadTask for the first issue's key. That task fills both the list and the original
 * watcher copy. Tapping a listed watcher removes it, after a confirmation unless that was turned
 * off, and picking a search result adds one. On OK, save hands the edited and original lists to
 * SetWatchersTask for all the issues.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.view.IssueSuggestion;
import eu.torveren.client4jira.lib.view.LinkTypeAdapter;
import eu.torveren.client4jira.lib.view.UserSuggestAdapter;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.task.SetWatchersTask;

import java.util.LinkedList;
import java.util.List;

/**
 * Allows user to select watchers.
 */
public class WatchersDialog extends DialogFragment implements AdapterView.OnItemClickListener{
    private long projectId;
    private long accountId;
    private String issueKey;

    /**
     * Boxed copies of the "id" argument, so they can be passed as the task's Long varargs.
     */
    private Long[] issueIds;
    AutoCompleteTextView watcherInput;
    LinkTypeAdapter watcherAdapter;
    UserSuggestAdapter userAdapter;
    CheckBox watchAsMeCheck;
    /**
     * Original watchers as loaded by WatcherLoadTask; null until that task finishes.
     */
    List<JsonObject> watchers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        projectId = getArguments().getLong("project_id");
        accountId = getArguments().getLong("account_id");
        // The array must hold at least one id, because issueIds[0] is read below.
        long[] ids = getArguments().getLongArray("id");


        issueIds = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) issueIds[i] = ids[i];


        // Look up the key of the first issue
        Uri uri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueIds[0]);
        // If no row matches, issueKey stays null.
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor.moveToFirst()){
            issueKey = cursor.getString(cursor.getColumnIndex("key"));
        }
        cursor.close();

        JiraLog.debug("Project ID: ", projectId);
        JiraLog.debug("issue KEY: ", issueKey);

        JiraRestClient jiraClient = AppUtils.loadAccount(getActivity(), getActivity().getContentResolver(), accountId);
        //Set up user autocomplete
        userAdapter = new UserSuggestAdapter(
                getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                "user/search?username=",
                "displayName",
                "name",
                null, null, jiraClient);
        watcherInput.setAdapter(userAdapter);

        // Watchers are read for the first issue only, so with several issues the list starts from
        // that issue's watchers. watcherAdapter exists already because onCreateDialog ran first.
        new WatcherLoadTask(this, jiraClient).execute(issueKey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Set up dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_watchers_title)
                .setPositiveButton(android.R.string.ok, new SaveClickListener(this))
                .setNegativeButton(android.R.string.cancel, null);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Each row reads the "displayName" and "username" fields, which match the keys that
        // WatcherLoadTask writes and WatcherSelectListener adds.
        watcherAdapter = new LinkTypeAdapter(
                getActivity(),
                android.R.layout.simple_list_item_1,
                "displayName",
                "username",
                "username");

        // Load view
        View view = inflater.inflate(R.layout.dlg_watchers, null);

        ListView watchList = (ListView) view.findViewById(android.R.id.list);
        watchList.setAdapter(watcherAdapter);
        // The dialog itself handles taps on a watcher, which start a removal.
        watchList.setOnItemClickListener(this);

        watcherInput = (AutoCompleteTextView) view.findViewById(R.id.watchers_autocomplete);
        watcherInput.setThreshold(2);
        watcherInput.setOnItemClickListener(new WatcherSelectListener(this));

        watchAsMeCheck = (CheckBox) view.findViewById(R.id.chkbox_i_am_watcher);

        builder.setView(view);

        return builder.create();
    }

    /**
     * Translates the watchers back into JsonObjects and saves them using a SetWatchersTask.
     */
    final void save() {
        // Pressing OK before the load task has finished saves nothing, since there is no original
        // list to compare with.
        if (watchers == null || watcherAdapter == null) return;

        List<JsonObject> newList = new LinkedList<>();
        // Rows added from search carry "username" as well, so every entry has the same keys.
        for (int i = 0; i < watcherAdapter.getCount(); i++){
            newList.add(watcherAdapter.getItem(i).getJson());
        }
        // The edited list and the old one, in that order, are passed so the task can work out which
        // watchers to add and which to remove.
        new SetWatchersTask(getActivity(), newList, watchers, watchAsMeCheck.isChecked()).execute(issueIds);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final IssueSuggestion selectedUser = watcherAdapter.getItem(i);

        // Defaults to true, so a confirmation is asked until the user picks "always".
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getActivity().getString(R.string.pk_confirm_watcher_remove), true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dlg_confirm_watcher_remove_title);
            builder.setMessage(getActivity().getString(
                    R.string.confirm_watcher_remove, selectedUser.getJson().get("displayName").getAsString()));
            builder.setPositiveButton(android.R.string.yes, new RemoveWatcherListener(this, selectedUser));
            builder.setNeutralButton(R.string.always, new RemoveWatcherNeverAskListener(this, selectedUser));
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        } else {
            // Confirmation is off, so the watcher is removed at once; the server changes only on
            // save.
            watcherAdapter.remove(selectedUser);
        }
    }
}
