/*
 * Builds the drawer as a plain ListView whose entries come from the host activity, which onAttach
 * casts to NavigationDrawerCallbacks. The checked position survives recreation through the saved
 * instance state. setUp is called by the host after its layout exists, and it reports the position
 * to the host only on a fresh start, not after recreation. Every selection, by click or by direct
 * call, checks the row, closes the drawer and notifies the host.
 */
package com.galrazo.navigation;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the host's menu entries in the drawer and reports the picked one to the host.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String positionKey = "selected_navigation_drawer_position";

    /**
     * Set in onAttach. The cast throws ClassCastException if the host does not implement the
     * interface.
     */
    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainerView;
    private int selectedPosition = 0;
    /**
     * True when the position came from saved state, so setUp does not select it again.
     */
    private boolean restored;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(positionKey);
            restored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is the fragment's whole view, so callers may cast getView() to ListView, as the
        // tests do.
        drawerList = new ListView(getActivity());
        drawerList.setBackgroundColor(Color.WHITE);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setOnItemClickListener(this);
        populateDrawerList();
        return drawerList;
    }

    /**
     * Re-reads the entries from the host, keeping the checked one while it is still listed.
     */
    public void populateDrawerList() {
        // getMenuItems is called on every populate, so a host whose entries changed can call this
        // again to show them.
        drawerList.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, callbacks.getMenuItems()));
        // Guards against a saved position past the end of a shorter list. For example, position 4
        // with 3 entries leaves no row checked.
        if (selectedPosition < drawerList.getCount()) {
            drawerList.setItemChecked(selectedPosition, true);
        }
    }

    /**
     * Called by the host once its layout is set. The first entry is shown at first start.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        fragmentContainerView = getActivity().findViewById(fragmentId);
        if (!restored) {
            // On a first start selectedPosition is 0, so the host shows its first entry.
            setSelectedPosition(selectedPosition);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Either view may still be null if this runs before onCreateView or setUp; the host is
        // notified in every case.
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            // fragmentContainerView comes from setUp and names the drawer to close.
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        callbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSelectedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(positionKey, selectedPosition);
    }
}
