/*
 * Declares one callback that reports a selected type as an int.
 */
package com.galrazo.spamblocker;

public interface TypeSelectionListener {
    void onTypeSelected(int type);
}
