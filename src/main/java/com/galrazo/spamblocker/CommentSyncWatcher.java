/*
 * Text watcher that copies the text, after each change, into the activity's comment phone-number
 * field.
 */
package com.galrazo.spamblocker;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class CommentSyncWatcher implements TextWatcher {
    final PhoneInfoFragment infoFragment;

    CommentSyncWatcher(PhoneInfoFragment infoFragment) {
        this.infoFragment = infoFragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        EditText view = (EditText) infoFragment.getActivity().findViewById(R.id.commentPhoneNumber);
        if (view != null) {
            // Equal text is skipped, because setText would fire the target's own watchers again
            // and could loop if they copy back.
            if (!view.getText().toString().equals(s.toString()))
                view.setText(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
