package com.galrazo.spamblocker;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

class SourceViewBinder implements SimpleAdapter.ViewBinder {
    final PhoneInfoFragment infoFragment;

    SourceViewBinder(PhoneInfoFragment phoneInfoFragment) {
        infoFragment = phoneInfoFragment;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        // The source row is shown when the value is non-empty, and hidden again for a recycled row.
        if (view.getId() == R.id.source) {
            LinearLayout sourceHolder = (LinearLayout) view.getParent();
            if (data.toString().length() > 0)
                sourceHolder.setVisibility(View.VISIBLE);
            else
                sourceHolder.setVisibility(View.GONE);
        }
        // Returning false lets SimpleAdapter still bind the text as usual.
        return false;
    }
}
