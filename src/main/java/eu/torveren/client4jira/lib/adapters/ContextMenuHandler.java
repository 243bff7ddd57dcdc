/*
 * Base for list context menus. It builds the menu from a subclass's title and menu resources,
 * records which row it was opened for in selectedId, and passes item clicks to the subclass.
 * onCreateContextMenu has to run before handleMenuItem, since subclasses and their dialog
 * listeners read selectedId, which keeps its value until the next menu opens.
 */
package eu.torveren.client4jira.lib.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.lib.JiraLog;

public abstract class ContextMenuHandler implements View.OnCreateContextMenuListener {
    protected final Activity activity;
    protected long selectedId;

    public ContextMenuHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        JiraLog.debugTagged("MENU", "Creating context menu in ", getClass().getName());
        menu.setHeaderTitle(getTitleRes());
        final MenuInflater inflater = activity.getMenuInflater();
        for (int resource : getMenuResIds()) {
            inflater.inflate(resource, menu);
        }
        // For adapter views the row id comes from the menu info. With no menu info the view's tag
        // is used and must hold a Long: a null tag fails on unboxing and any other type fails the
        // cast.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info == null) {
            selectedId = (Long) view.getTag();
        } else {
            selectedId = info.id;
        }
        JiraLog.debugTagged("MENU", "Selected id: ", selectedId);
    }

    /**
     * extra is passed through untouched; each subclass decides what it means.
     */
    public boolean handleMenuItem(Context context, MenuItem menuItem, Long extra) {
        JiraLog.debugTagged("MENU", getClass().getName(), " IS HANDLING ", selectedId);
        return onMenuItemSelected(context, menuItem, extra);
    }

    protected abstract boolean onMenuItemSelected(Context context, MenuItem menuItem, Long extra);
    protected abstract int getTitleRes();
    protected abstract int[] getMenuResIds();
}
