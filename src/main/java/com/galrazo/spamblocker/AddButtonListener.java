/*
 * Adds the typed number as a filter when the add button is pressed. It hides the soft keyboard,
 * stores the number with the fragment's filter type and list kind, and then clears the input.
 */
package com.galrazo.spamblocker;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galrazo.blockservice.BlockRepository;

class AddButtonListener implements View.OnClickListener {
    final BlockSettingsFragment fragment;
    AddButtonListener(BlockSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public void onClick(View v) {
        // An empty field does nothing: no filter is added and the keyboard stays open.
        if (fragment.numberInput.getText().length() > 0) {
            InputMethodManager imm = (InputMethodManager)
                    fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            BlockRepository.addFilter(v.getContext(),
                    fragment.numberInput.getText().toString(),
                    fragment.filterType, fragment.blackList);

            fragment.numberInput.setText("");
            // After this the cleared field cannot take focus until something makes it focusable
            // again.
            fragment.numberInput.setFocusable(false);
        }
    }
}
