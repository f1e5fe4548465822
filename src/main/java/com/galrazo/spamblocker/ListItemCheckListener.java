/*
 * Checks the tapped row in the fragment's list. It never unchecks a row, since setItemChecked is
 * always called with true.
 */
package com.galrazo.spamblocker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ListItemCheckListener implements AdapterView.OnItemClickListener {
    final CursorListFragment owner;
    ListItemCheckListener(CursorListFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = owner.getListView();
        listView.setItemChecked(position, true);
    }
}
