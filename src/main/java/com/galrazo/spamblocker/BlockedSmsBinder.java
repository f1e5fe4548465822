/*
 * Formats the date column of each blocked-SMS row. The number and message text columns fall
 * through to SimpleCursorAdapter's default binding.
 */
package com.galrazo.spamblocker;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.galrazo.smsutil.DateFormatUtils;

class BlockedSmsBinder implements SimpleCursorAdapter.ViewBinder {

    final BlockedSmsFragment fragment;
    BlockedSmsBinder(BlockedSmsFragment blockedSmsFragment) {
        fragment = blockedSmsFragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int index) {
        boolean result = false;
        // Index 3 is "date" in the projection {"_id", "phone", "sms_text", "date"} that
        // BlockedSmsFragment sets. Returning true marks the view as bound.
        if (index == 3) {
            String dateString = cursor.getString(index);
            ((TextView)view).setText(DateFormatUtils.parseAndFormat(dateString));
            result = true;
        }
        return result;
    }
}
