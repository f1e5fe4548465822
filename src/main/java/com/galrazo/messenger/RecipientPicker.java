/*
 * Keeps the recipients only as the text of a PhoneNumberEdit. getRecipientList parses that text on
 * every call, and numbers from the source menu are merged in and written back in a normalised
 * form. Registering itself as the item listener in the constructor routes picked numbers to
 * onNumbersChosen.
 */
package com.galrazo.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.galrazo.spamblocker.NumbersChosenListener;
import com.galrazo.spamblocker.PhoneNumberEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Recipient field of a new conversation: numbers typed, or picked through the source menu,
 * separated by commas.
 */
public class RecipientPicker extends PhoneNumberEdit implements NumbersChosenListener {

    public RecipientPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemListener(this);
    }

    @Override
    public void onNumbersChosen(Vector<String> numbers) {
        // Picked numbers are appended after the typed ones, and duplicates are kept. For example,
        // the text "+1," plus the pick [+2] becomes "+1, +2".
        List<String> recipients = getRecipientList();
        recipients.addAll(numbers);
        setText(join(recipients));
    }

    /**
     * A new list on each call, which the caller may change.
     */
    public List<String> getRecipientList() {
        List<String> recipients = new ArrayList<String>();
        // Splitting on commas and trimming drops blank entries, so " a,, b ," gives [a, b].
        for (String recipient : getText().toString().split(",")) {
            if (recipient.trim().length() > 0) {
                recipients.add(recipient.trim());
            }
        }
        return recipients;
    }

    public String getRecipientsString() {
        return join(getRecipientList());
    }

    public void clearRecipients() {
        setText("");
    }

    private static String join(List<String> recipients) {
        return TextUtils.join(", ", recipients);
    }
}
