/*
 * Declares one callback that receives a batch of chosen numbers as a Vector.
 */
package com.galrazo.spamblocker;

import java.util.Vector;

public interface NumbersChosenListener {
    void onNumbersChosen(Vector<String> numbers);
}
