/*
 * Scroll listener tied to the phone info fragment; both callbacks are empty, so scrolling the list
 * triggers no action.
 */
package com.galrazo.spamblocker;

import android.widget.AbsListView;

class EmptyScrollListener implements AbsListView.OnScrollListener {
    final PhoneInfoFragment infoFragment;

    EmptyScrollListener(PhoneInfoFragment phoneInfoFragment) {
        infoFragment = phoneInfoFragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
