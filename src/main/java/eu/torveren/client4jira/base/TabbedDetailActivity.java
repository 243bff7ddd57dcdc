package eu.torveren.client4jira.base;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.Refreshable;

/**
 * Common base class for the various tabbed detail views.
 */
public abstract class TabbedDetailActivity extends DrawerActivity {

    protected FragmentTabHost tabHost;

    /**
     * Initial setup of the FragmentTabHost.
     *
     * @param savedInstanceState if the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        // setup must run before any tab is added, so setupTabs can only follow it.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        setupTabs();
        // Styling runs after setupTabs because it acts on the tabs already added.
        AppUtils.styleTabs(this, tabHost);
    }

    /**
     * Adds a tab with a text label to the tabHost
     *
     * @param tabTag tag of the tab
     * @param labelId identifier of the string resource used as label
     * @param fragmentClass the class of the fragment to render in this tab
     * @param args arguments passed to the fragment
     */
    protected void addTab(final String tabTag, final int labelId,
                          final Class fragmentClass, final Bundle args) {
        tabHost.addTab(tabHost.newTabSpec(tabTag).setIndicator(getString(labelId)),
                fragmentClass, args);
    }

    /**
     * Toggles the starred flag of the item the given button belongs to.
     *
     * @param starButton Star toggle button where the click was fired
     * @param baseUri the URI to append the _id column
     * @param tab the tab symbolic name
     */
    protected void toggleStar(final View starButton, final Uri baseUri, final String tab) {
        FragmentManager fm = getSupportFragmentManager();
        // The tab tag doubles as the fragment tag, so this finds the list only when the caller
        // passes the same tag used in addTab.
        ListFragment currentTab = (ListFragment) fm.findFragmentByTag(tab);
        if (currentTab != null) {
            ListView lv = currentTab.getListView();
            // The star button sits inside the row view, so its parent is what the list can map to
            // a position; a negative result means the row is no longer shown and the click is
            // ignored.
            int position = lv.getPositionForView((View) starButton.getParent());
            if (position >= 0) {
                CursorAdapter adapter = (CursorAdapter) lv.getAdapter();
                long itemId = adapter.getItemId(position);
                // The new flag is the inverse of the stored one: a stored 0 yields true, anything
                // else yields false. The adapter cursor is read at whatever row it currently
                // points to.
                boolean starred = adapter.getCursor().getShort(
                                adapter.getCursor().getColumnIndex("star")) == 0;
                AppUtils.setStarred(this, ContentUris.withAppendedId(baseUri, itemId), starred);
            }
        }
    }

    /**
     * Saves the currently selected tab.
     *
     * @param state the bundle where to save the state into
     */
    @Override
    protected void onSaveInstanceState(final Bundle state) {
        // Stored before the superclass call so the index is in the bundle whatever the superclass
        // writes.
        state.putInt("selected_tab", tabHost.getCurrentTab());
        super.onSaveInstanceState(state);
    }

    /**
     * Restores the selected tab.
     *
     * @param state the state to restore
     */
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        // Missing key leaves the tab host on its default tab.
        if (state.containsKey("selected_tab")) {
            tabHost.setCurrentTab(state.getInt("selected_tab"));
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * This hook is called whenever an item in the options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return true to consume the menu selection
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.m_reload:
                result = refreshCurrentTab();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Implement this to setup the tabs.
     */
    protected abstract void setupTabs();

    /**
     * Refreshes the content of the currently visible fragment.
     *
     * @return true to consume the event
     */
    protected boolean refreshCurrentTab() {
        // Looks up the fragment by the current tab tag; if it cannot refresh itself, the activity
        // is tried instead, and false is returned when neither can.
        Fragment currentTab = getSupportFragmentManager().findFragmentByTag(
                tabHost.getCurrentTabTag());
        boolean refreshed = false;
        if (currentTab instanceof Refreshable) {
            refreshed = ((Refreshable) currentTab).refresh();
        } else if (this instanceof Refreshable) {
            refreshed = ((Refreshable) this).refresh();
        }
        return refreshed;
    }

    /**
     * The layout file to use as content.
     */
    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.tabbed_issue_detail;
    }

}
