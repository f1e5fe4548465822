/*
 * Reacts to the enabled checkbox of a filter list. Each toggle is broadcast with the "Active"
 * extra and stored as "true" or "false" under the fragment's enabledKey.
 */
package com.galrazo.spamblocker;

import android.widget.CompoundButton;

import com.galrazo.blockservice.BlockRepository;

class BlockEnabledListener implements CompoundButton.OnCheckedChangeListener {
    final BlockSettingsFragment fragment;

    BlockEnabledListener(BlockSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.broadcastSetting("Active", isChecked);
        BlockRepository.writeSetting(fragment.getActivity().getContentResolver(),
                fragment.enabledKey, Boolean.toString(isChecked));
    }
}
