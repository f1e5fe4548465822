/*
 * Lists blocked SMS messages newest first, showing the number, text and date. After the base view
 * is set up, a binder formats the date column.
 */
package com.galrazo.spamblocker;

import android.os.Bundle;
import android.view.View;

import com.galrazo.blockservice.BlockRepository;

public class BlockedSmsFragment extends CursorListFragment {
    public BlockedSmsFragment() {
        setContentUri(BlockRepository.SMS_URI);
        layoutId = R.layout.blocked_list;
        itemLayout = R.layout.blocked_sms_item;
        viewIds = new int[] {R.id.blockedNumber, R.id.smsText, R.id.date};
        // Column order matters: "date" must stay at index 3, because that index is what
        // BlockedSmsBinder formats.
        projection = new String[] {"_id", "phone", "sms_text", "date"};
        sortOrder = "date DESC";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.setViewBinder(new BlockedSmsBinder(this));
    }
}
