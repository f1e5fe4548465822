/*
 * Declares callbacks for one picked number and for a batch of picked numbers.
 */
package com.galrazo.spamblocker;

import java.util.Vector;

public interface NumberSelectionListener {
    void onNumberChosen(String number);
    void onNumbersChosen(Vector<String> numbers);
}
