/*
 * Hosts a ViewPager for one drawer entry, using an adapter whose action id newInstance sets. The
 * pager is published in a static field so that pages can switch tabs. When the fragment is
 * removed, it also removes the page fragments that FragmentPagerAdapter added to the activity,
 * finding them by the same tags the adapter builds.
 */
package com.galrazo.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrazo.spamblocker.R;

/**
 * A pager with a tab strip showing the pages of one drawer entry.
 */
public class TabFragment extends Fragment {
    /**
     * The pager on screen, which the pages use to move to one another.
     */
    public static ViewPager mViewPager;
    /**
     * Set only through newInstance, and the view needs it when it is created.
     */
    private NavigationPagerAdapter adapter;

    public static TabFragment newInstance(int actionId, NavigationPagerAdapter adapter) {
        TabFragment fragment = new TabFragment();
        adapter.setActionId(actionId);
        fragment.adapter = adapter;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabs, container, false);
        // Each new view overwrites this, so it refers to the pager created last.
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pages were added to the activity's FragmentManager: they go with their pager when
        // another entry replaces this one.
        if (!isRemoving()) {
            // When the fragment is not being removed, the pages stay for the view to reuse.
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < adapter.getCount(); i++) {
            // This tag is built the way FragmentPagerAdapter names its pages, from the pager id
            // and getItemId, which is why getItemId must stay unique per entry.
            Fragment page = fragmentManager.findFragmentByTag(
                    "android:switcher:" + R.id.pager + ":" + adapter.getItemId(i));
            if (page != null) {
                transaction.remove(page);
            }
        }
        // Allowing state loss lets this run even after the activity has saved its state, where
        // commit would throw.
        transaction.commitAllowingStateLoss();
    }
}
