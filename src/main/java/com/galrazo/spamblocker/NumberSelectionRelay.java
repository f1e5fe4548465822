/*
 * Forwards picker results to a FilterChoiceListener's phone input. A single number is put into the
 * field, showKeyboard is called and the cursor moves to the end. A batch goes unchanged to each of
 * the input's itemListeners.
 */
package com.galrazo.spamblocker;

import java.util.Vector;

class NumberSelectionRelay implements NumberSelectionListener {
    final FilterChoiceListener owner;
    NumberSelectionRelay(FilterChoiceListener listener) {
        owner = listener;
    }

    @Override
    public void onNumberChosen(String number) {
        owner.phoneNumberEdit.setText(number);
        owner.phoneNumberEdit.showKeyboard();
        owner.phoneNumberEdit.setSelection(owner.phoneNumberEdit.getText().length());
    }

    @Override
    public void onNumbersChosen(Vector<String> numbers) {
        for (NumbersChosenListener listener : owner.phoneNumberEdit.itemListeners) {
            listener.onNumbersChosen(numbers);
        }
    }
}
