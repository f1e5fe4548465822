/*
 * Copies the text typed into a field over to the activity's R.id.phoneNumber field, so the number
 * entered on the comment fragment also fills the shared phone field.
 */
package com.galrazo.spamblocker;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class PhoneNumberSyncWatcher implements TextWatcher {
    final PhoneCommentFragment fragment;

    PhoneNumberSyncWatcher(PhoneCommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        EditText phoneInput = (EditText)fragment.getActivity().findViewById(R.id.phoneNumber);
        // setText fires the target's own watchers; skipping equal text stops two mirrored fields
        // from copying back and forth without end.
        if (phoneInput!= null && !phoneInput.getText().toString().equals(s.toString()))
            phoneInput.setText(s);
    }
}
