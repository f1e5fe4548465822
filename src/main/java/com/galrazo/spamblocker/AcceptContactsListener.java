/*
 * Reacts to the accept-contacts checkbox on a filter settings screen. Each toggle is broadcast to
 * the block service and stored under the fragment's keepContactsKey.
 */
package com.galrazo.spamblocker;

import android.widget.CompoundButton;

import com.galrazo.blockservice.BlockRepository;

class AcceptContactsListener implements CompoundButton.OnCheckedChangeListener {
    final BlockSettingsFragment fragment;

    AcceptContactsListener(BlockSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.broadcastSetting("AcceptContacts", isChecked);
        // The value is stored as the text "true" or "false", which BlockSettingsFragment reads
        // back with Boolean.parseBoolean.
        BlockRepository.writeSetting(fragment.getActivity().getContentResolver(),
                fragment.keepContactsKey, Boolean.toString(isChecked));

    }
}
