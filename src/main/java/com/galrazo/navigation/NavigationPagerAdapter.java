/*
 * Supplies the pages of whichever drawer entry is current. The info action gets two pages;
 * otherwise there is a white list, a black list and a blocked log, for either calls or SMS.
 * TabFragment.newInstance sets the action id before the pager uses the adapter. getItem, getCount,
 * getItemId and getPageTitle all branch on that id, so their page counts must agree.
 */
package com.galrazo.navigation;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galrazo.spamblocker.BlockedCallsFragment;
import com.galrazo.spamblocker.BlockedSmsFragment;
import com.galrazo.spamblocker.CallsBlockFragment;
import com.galrazo.spamblocker.PhoneCommentFragment;
import com.galrazo.spamblocker.PhoneInfoFragment;
import com.galrazo.spamblocker.R;
import com.galrazo.spamblocker.SmsBlockFragment;

/**
 * The pages of one drawer entry: calls, SMS or phone info, chosen by the action id.
 */
public class NavigationPagerAdapter extends FragmentPagerAdapter {
    private final Resources resources;
    private int actionId;

    public NavigationPagerAdapter(FragmentManager fragmentManager, Resources resources) {
        super(fragmentManager);
        this.resources = resources;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    @Override
    public Fragment getItem(int position) {
        if (actionId == R.id.action_info) {
            // Page 1 is the comment page that CommentFocusListener moves to.
            return position == 0 ? new PhoneInfoFragment() : new PhoneCommentFragment();
        }
        // Any action other than info and calls is treated as SMS.
        boolean calls = actionId == R.id.action_calls;
        switch (position) {
            case 0:
                // newInstance(false) and newInstance(true) give the white-list and black-list
                // pages, in the same order as the titles below.
                return calls ? CallsBlockFragment.newInstance(false) : SmsBlockFragment.newInstance(false);
            case 1:
                return calls ? CallsBlockFragment.newInstance(true) : SmsBlockFragment.newInstance(true);
            default:
                // Position 2 is the blocked log; getCount never allows more than three pages.
                return calls ? new BlockedCallsFragment() : new BlockedSmsFragment();
        }
    }

    /**
     * The pages live in the activity's FragmentManager under tags made from this id, so each
     * entry's pages get ids of their own.
     */
    @Override
    public long getItemId(int position) {
        // Shifting by 4 bits leaves room for 16 positions per action. For example, action id 5
        // gives ids 80, 81 and 82, so the pages of different entries do not share a tag.
        return ((long) actionId << 4) + position;
    }

    @Override
    public int getCount() {
        return actionId == R.id.action_info ? 2 : 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int[] titles;
        if (actionId == R.id.action_info) {
            titles = new int[] {R.string.phone_info, R.string.add_comment};
        } else if (actionId == R.id.action_calls) {
            titles = new int[] {R.string.white_list, R.string.black_list, R.string.blocked_calls};
        } else {
            titles = new int[] {R.string.white_list, R.string.black_list, R.string.blocked_sms};
        }
        // position must be below getCount, or the array index throws.
        return resources.getString(titles[position]);
    }
}
