package com.galrazo.spamblocker;

import android.os.Bundle;

public class SmsBlockFragment extends  BlockSettingsFragment {
    public SmsBlockFragment() {
        // Type 2 marks SMS filters, and the selection shows only rows of that type.
        filterType = 2;
        layoutId = R.layout.sms_block;
        itemLayout = R.layout.filter;
        selection = "type=" + filterType;
        viewIds = new int[] {R.id.filter};
        projection = new String[] {"_id", "filter" };
        keepContactsKey = "sms_accept_enabled";
    }

    /**
     * Create instances through this factory. It sets enabledKey and the IsBlackList and EnabledKey
     * arguments that onViewCreated needs.
     */
    public static SmsBlockFragment newInstance(boolean blackList) {
        SmsBlockFragment fragment = new SmsBlockFragment();
        fragment.enabledKey = blackList ? "sms_black_enabled" : "sms_white_enabled";
        Bundle args = new Bundle();
        args.putBoolean("IsBlackList", blackList);
        // The key goes in the arguments too, as only they survive a recreated fragment.
        args.putString("EnabledKey", fragment.enabledKey);
        fragment.setArguments(args);
        return fragment;
    }
}
