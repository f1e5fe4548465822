/*
 * Click handler that switches the shared tab pager to its second page and then moves focus to the
 * comment text field, if that field currently exists in the activity.
 */
package com.galrazo.spamblocker;

import android.view.View;

import com.galrazo.navigation.TabFragment;

class CommentFocusListener implements View.OnClickListener {
    final PhoneInfoFragment infoFragment;

    CommentFocusListener(PhoneInfoFragment phoneInfoFragment) {
        infoFragment = phoneInfoFragment;
    }

    @Override
    public void onClick(View v) {
        TabFragment.mViewPager.setCurrentItem(1);
        // The lookup can return null, for example before that page's view exists, so focus is
        // requested only when the field is found.
        View view = infoFragment.getActivity().findViewById(R.id.commentText);
        if (view != null) {
            view.requestFocus();
        }
    }
}
