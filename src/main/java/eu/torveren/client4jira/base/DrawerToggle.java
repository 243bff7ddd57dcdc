/*
 * ActionBarDrawerToggle that makes the owning DrawerActivity rebuild its options menu each time
 * the drawer finishes opening or closing. The owner is stored apart from the activity given to the
 * superclass, and the menu is invalidated on that owner.
 */
package eu.torveren.client4jira.base;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

class DrawerToggle extends ActionBarDrawerToggle {
    final DrawerActivity owner;

    DrawerToggle(final DrawerActivity owner, final Activity activity,
                 final DrawerLayout drawerLayout, final Toolbar toolbar,
                 final int openDrawerContentDescRes,
                 final int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
                closeDrawerContentDescRes);
        this.owner = owner;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, so menu
        // contents can follow the drawer state.
        owner.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        owner.invalidateOptionsMenu();
    }
}
