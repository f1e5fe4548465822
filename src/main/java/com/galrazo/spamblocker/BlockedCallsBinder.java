/*
 * Formats the date column of each blocked-call row. Every other column falls through to
 * SimpleCursorAdapter's default binding.
 */
package com.galrazo.spamblocker;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.galrazo.smsutil.DateFormatUtils;

class BlockedCallsBinder implements SimpleCursorAdapter.ViewBinder {

    final BlockedCallsFragment fragment;
    BlockedCallsBinder(BlockedCallsFragment blockedCallsFragment) {
        fragment = blockedCallsFragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int index) {
        boolean result = false;
        // Index 2 is "date" in the projection {"_id", "phone", "date"} that BlockedCallsFragment
        // sets. Returning true tells the adapter the view is already bound.
        if (index == 2) {
            String dateString = cursor.getString(index);
            ((TextView)view).setText(DateFormatUtils.parseAndFormat(dateString));
            result = true;
        }
        return result;
    }
}
