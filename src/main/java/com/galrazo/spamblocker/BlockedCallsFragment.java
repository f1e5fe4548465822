/*
 * Lists blocked calls newest first, showing the number and date from the calls content URI. After
 * the base view is set up, a binder replaces the raw date text with a formatted one.
 */
package com.galrazo.spamblocker;

import android.os.Bundle;
import android.view.View;

import com.galrazo.blockservice.BlockRepository;

public class BlockedCallsFragment extends CursorListFragment {

    public BlockedCallsFragment() {
        setContentUri(BlockRepository.CALLS_URI);
        layoutId = R.layout.blocked_list;
        itemLayout = R.layout.blocked_calls_item;
        viewIds = new int[] {R.id.blockedNumber, R.id.date};
        // Column order matters: "date" must stay at index 2, because that index is what
        // BlockedCallsBinder formats.
        projection = new String[] {"_id", "phone", "date"};
        sortOrder = "date DESC";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.setViewBinder(new BlockedCallsBinder(this));
    }
}
