/*
 * Hosts a list fragment inside a drawer activity. It picks the layout from the screen orientation
 * and a preference, adds the subclass's fragment under the "list" tag, and offers refresh, menu
 * and drawer clicks to that fragment first. The superclass's handler runs only when the fragment
 * declines them.
 */
package eu.torveren.client4jira.base;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.ItemFilter;
import eu.torveren.client4jira.lib.ProgressListener;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.CountListener;

public abstract class ListDetailActivity extends DrawerActivity
        implements TaskCallback, Refreshable {

    protected BaseListFragment listFragment;

    @Override
    protected Integer getContentLayoutRes() {
        Configuration config = getResources().getConfiguration();
        boolean portraitMode = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
        SharedPreferences preferences = getSharedPreferences();
        boolean masterDetailInPortrait = preferences.getBoolean(
                getString(R.string.pk_ui_master_detail_portrait), true);
        // Only portrait mode with the master-detail preference off gives fragment_list_full;
        // landscape, or portrait with the preference on or unset (default true), gives
        // fragment_list.
        return portraitMode && !masterDetailInPortrait
                ? R.layout.fragment_list_full : R.layout.fragment_list;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list_info view is hidden unless the activity implements ProgressListener or
        // CountListener, since only those would fill it; a layout without it is left alone.
        if (!(this instanceof ProgressListener) && !(this instanceof CountListener)) {
            View listInfo = findViewById(R.id.list_info);
            if (listInfo != null) {
                listInfo.setVisibility(View.GONE);
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        // createListFragment runs on every create, but the fragment is added only when
        // list_content is empty, so after recreation this field may hold a fragment that is never
        // attached.
        listFragment = createListFragment();
        if (fm.findFragmentById(R.id.list_content) == null && listFragment != null) {
            fm.beginTransaction().add(R.id.list_content, listFragment, "list").commit();
        }
    }

    @Override
    public boolean refresh() {
        FragmentManager fm = getSupportFragmentManager();
        // The "list" tag must match the tag used when adding the fragment; with no such fragment,
        // or one that is not Refreshable, refresh returns false.
        Fragment list = fm.findFragmentByTag("list");
        boolean result = false;
        if (list instanceof Refreshable) {
            result = ((Refreshable) list).refresh();
        }
        return result;
    }

    @Override
    public boolean handleMenuItem(final int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment list = fm.findFragmentByTag("list");
        // Short-circuit evaluation means the superclass sees the item only if the fragment is not
        // an OptionSelectListener or returns false.
        boolean handled = list instanceof OptionSelectListener
                && ((OptionSelectListener) list).onOptionSelected(itemId);
        if (!handled) {
            handled = super.handleMenuItem(itemId);
        }
        return handled;
    }

    @Override
    protected boolean handleDrawerClick(final View parent) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment list = fm.findFragmentByTag("list");
        // The clicked drawer view's id is offered to the fragment's ItemFilter; on false the
        // drawer's default handling runs.
        boolean handled = list instanceof ItemFilter
                && ((ItemFilter) list).accepts(parent.getId());
        if (!handled) {
            handled = super.handleDrawerClick(parent);
        }
        return handled;
    }

    /**
     * Factory method to create the list fragment that has a content appropriate to the activity.
     *
     * @return the fragment. It might not be attached to the activity yet.
     */
    protected abstract BaseListFragment createListFragment();
}
