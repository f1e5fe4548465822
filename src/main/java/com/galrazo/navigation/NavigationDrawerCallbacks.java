/*
 * The contract the drawer fragment uses to get its entries and to report either a picked entry or
 * a click on its options.
 */
package com.galrazo.navigation;

/**
 * Implemented by the activity that hosts a NavigationDrawerFragment.
 */
public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);

    void onNavigationDrawerOptionsClicked();

    /**
     * The entries the drawer lists, in order.
     */
    String[] getMenuItems();
}
