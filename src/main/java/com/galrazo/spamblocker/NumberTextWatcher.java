/*
 * Text watcher on a BlockSettingsFragment's number field that turns the fragment's add button on
 * or off after each edit. The two earlier callbacks are required by TextWatcher and do nothing.
 */
package com.galrazo.spamblocker;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the add button enabled only while the number field holds text.
 */
class NumberTextWatcher implements TextWatcher {
    final BlockSettingsFragment fragment;

    NumberTextWatcher(BlockSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher is added before the fragment looks up its button.
        if (fragment.addButton != null) {
            // Empty text disables the button, and any character enables it.
            fragment.addButton.setEnabled(s.length() > 0);
        }
    }
}
