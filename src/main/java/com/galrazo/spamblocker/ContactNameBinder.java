/*
 * Binds the name field of a picker row. A null name hides the view, and a name with line breaks is
 * shown on one line. Other views, including phone, use SimpleAdapter's default binding.
 */
package com.galrazo.spamblocker;

import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

class ContactNameBinder implements SimpleAdapter.ViewBinder {
    final NumberPickerDialog dialog;
    ContactNameBinder(NumberPickerDialog phoneNumberDialog) {
        this.dialog = phoneNumberDialog;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean result = false;
        if (view.getId() == R.id.name) {
            // For a null name the method returns false, so the adapter still applies its default
            // binding to the hidden view.
            if (data == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(data.toString().replace("\n", " "));
                result = true;
            }
        }
        return result;
    }
}
