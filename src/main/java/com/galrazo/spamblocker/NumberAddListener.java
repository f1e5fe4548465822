/*
 * Adds each number from a batch pick as a filter of the fragment's type and list kind. Then it
 * clears the number input and makes it unfocusable, as the add button does.
 */
package com.galrazo.spamblocker;

import java.util.Vector;

import com.galrazo.blockservice.BlockRepository;

class NumberAddListener implements NumbersChosenListener {
    final BlockSettingsFragment fragment;

    NumberAddListener(BlockSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public void onNumbersChosen(Vector<String> numbers) {
        // An empty vector adds nothing but still clears the input.
        for (String number : numbers) {
            BlockRepository.addFilter(fragment.getListView().getContext(),
                    number, fragment.filterType, fragment.blackList);
        }
        fragment.numberInput.setText("");
        fragment.numberInput.setFocusable(false);
    }
}
