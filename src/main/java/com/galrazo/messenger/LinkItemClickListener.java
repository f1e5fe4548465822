/*
 * Handles a tap on a message by finding its links with Linkify. A single link is opened at once,
 * several are offered in a choice dialog, and a message with none is ignored.
 */
package com.galrazo.messenger;

import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;

class LinkItemClickListener implements AdapterView.OnItemClickListener {
    
    final MessagesActivity activity;

    LinkItemClickListener(MessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor message = (Cursor) activity.messageAdapter.getItem(position);

        // Column 2 holds the message body in the activity's messages cursor.
        String messageText = message.getString(2);
        SpannableString spannableString = new SpannableString(messageText);
        // Linkify.ALL detects web addresses, email addresses, phone numbers and map addresses.
        Linkify.addLinks(spannableString, Linkify.ALL);

        URLSpan[] urls = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
        if (urls.length > 1) {

            // Kept on the activity so that LinkChoiceListener can index it with the position the
            // user picks.
            activity.links = new String[urls.length];

            for (int i = 0; i < urls.length; i++) {
                // The link text is cut from the message itself, not taken from the span's URL,
                // which Linkify may have given a scheme.
                activity.links[i] = messageText.substring(spannableString.getSpanStart(urls[i]),
                        spannableString.getSpanEnd(urls[i]));
            }
            activity.showLinkChoices(activity.links);
        } else if (urls.length == 1) {
            URLSpan link = urls[0];
            activity.openLink(messageText.substring(spannableString.getSpanStart(link), spannableString.getSpanEnd(link)));
        }
    }
}
