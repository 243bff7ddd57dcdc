/*
 * Brings an issue's watcher list on the server in line with the list edited on the device. The
 * current user's watch state is set from watchSelf alone. The other users are then compared by
 * user name: names only in the new list are added, and names only in the old list are removed.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;

import com.google.gson.JsonObject;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sync new watchers to the server
 */
public class SetWatchersTask extends WriteTask {

    private final List<JsonObject> oldWatchers;

    private final List<JsonObject> newWatchers;

    private final boolean watchSelf;

    public SetWatchersTask(final Activity ctx,
            final List<JsonObject> newWatcherNames, final List<JsonObject> oldWatcherNames, boolean addCurrent) {
        super(ctx);
        newWatchers = newWatcherNames;
        oldWatchers = oldWatcherNames;
        watchSelf = addCurrent;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_set_watcher;
    }

    @Override
    protected void syncItem(final long issueId) {
        Set<String> newWatchersSet = new HashSet<String>();
        Set<String> oldWatchersSet = new HashSet<String>();
        // Null when the client has no user name, in which case the own-watch step is skipped.
        String username = jira.getUsername();
        if (username != null) {
            // watchSelf set means the current user watches, not set means not. Both loops below
            // skip that user, so only this step decides their watch state.
            if (watchSelf) {
                jira.addWatcher(issueKey, username);
            } else {
                jira.removeWatcher(issueKey, username);
            }
        }

        for (JsonObject watcher : newWatchers) {
            // Each watcher object must carry a username member.
            newWatchersSet.add(watcher.get("username").getAsString());
        }
        for (JsonObject watcher : oldWatchers) {
            oldWatchersSet.add(watcher.get("username").getAsString());
        }
        // Add new
        newWatchersSet.removeAll(oldWatchersSet);
        for (String s : newWatchersSet) {
            if (!s.equals(username)) {
                jira.addWatcher(issueKey, s);
            }
        }
        // Remove old
        newWatchersSet.clear();
        for (JsonObject watcher : newWatchers) {
            newWatchersSet.add(watcher.get("username").getAsString());
        }
        oldWatchersSet.removeAll(newWatchersSet);
        for (String s : oldWatchersSet) {
            if (!s.equals(username)) {
                jira.removeWatcher(issueKey, s);
            }
        }
        // The counter rises once per run, even when no watcher changed.
        AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_watchers);
    }
}
