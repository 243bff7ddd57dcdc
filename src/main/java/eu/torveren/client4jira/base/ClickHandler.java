/*
 * Single click listener shared by all drawer buttons. It forwards each click to the activity's
 * handleDrawerClick and closes the drawer only when that method reports the click as handled.
 */
package eu.torveren.client4jira.base;

import android.view.View;

class ClickHandler implements View.OnClickListener {
    final DrawerActivity activity;

    ClickHandler(final DrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.handleDrawerClick(view)) {
            activity.mDrawerLayout.closeDrawers();
        }
    }
}
