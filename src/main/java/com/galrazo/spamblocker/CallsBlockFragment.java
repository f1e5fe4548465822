package com.galrazo.spamblocker;

import android.os.Bundle;

public class CallsBlockFragment extends BlockSettingsFragment {

    public CallsBlockFragment() {
        // Type 1 marks call filters, and the selection shows only rows of that type.
        filterType = 1;
        layoutId = R.layout.calls_block;
        itemLayout = R.layout.filter;
        selection = "type=" + filterType;
        viewIds = new int[] {R.id.filter};
        projection = new String[] {"_id", "filter" };
        keepContactsKey = "calls_accept_enabled";
    }

    /**
     * Create instances through this factory. It sets enabledKey and the IsBlackList and EnabledKey
     * arguments that onViewCreated needs.
     */
    public static CallsBlockFragment newInstance(boolean blackList) {
        CallsBlockFragment fragment = new CallsBlockFragment();
        fragment.enabledKey = blackList ? "calls_black_enabled" : "calls_white_enabled";
        Bundle args = new Bundle();
        args.putBoolean("IsBlackList", blackList);
        // The key goes in the arguments too, as only they survive a recreated fragment.
        args.putString("EnabledKey", fragment.enabledKey);
        fragment.setArguments(args);
        return fragment;
    }
}
