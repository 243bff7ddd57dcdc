/*
 * Background task that fetches the watchers of the issue key passed as its first parameter and
 * fills the watchers dialog. doInBackground turns each returned user into a JsonObject with
 * displayName and username. onPostExecute runs on the UI thread and keeps a copy of the list as
 * the dialog's original watchers. It adds each watcher to the list adapter and ticks the
 * watch-as-me box when the account's own username appears.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.os.AsyncTask;

import com.google.gson.JsonObject;

import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class WatcherLoadTask extends AsyncTask<String, Void, List<JsonObject>> {
    final WatchersDialog dialog;
    private final JiraRestClient jira;

    WatcherLoadTask(WatchersDialog dialog, JiraRestClient jira) {
        this.dialog = dialog;
        this.jira = jira;
    }

    protected List<JsonObject> loadWatchers(String... params) {

        List<JsonObject> out = new LinkedList<>();
        // A network or certificate failure is only printed, and an empty list is returned, so the
        // dialog then shows no watchers.
        try {
            for (JsonUser jsonUser : jira.getWatchers(params[0]).watchers){
                JsonObject watcher = new JsonObject();
                watcher.addProperty("displayName", jsonUser.displayName);
                watcher.addProperty("username", jsonUser.name);
                out.add(watcher);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UntrustedCertificateException e) {
            e.printStackTrace();
        }
        return out;
    }

    @Override
    protected List<JsonObject> doInBackground(String... strings) {
        return loadWatchers(strings);
    }

    protected void showWatchers(List<JsonObject> result) {
        super.onPostExecute(result);
        // Keep a local copy so we can report which ones to remove and add.
        dialog.watchers = new LinkedList<>(result);
        for (JsonObject watcher : result) {
            // The watch-as-me box is ticked by an exact, case-sensitive match with the client's
            // username.
            if (watcher.get("username").getAsString().equals(jira.getUsername()))
                dialog.watchAsMeCheck.setChecked(true);
            dialog.watcherAdapter.addItem(watcher);
        }
        JiraLog.debug("List adapter size: ", dialog.watcherAdapter.getCount());

    }


    @Override
    protected void onPostExecute(List<JsonObject> watchers) {
        showWatchers(watchers);
    }
}
