/*
 * Opens the link picked from the choice dialog; which indexes activity.links, filled by
 * LinkItemClickListener just before.
 */
package com.galrazo.messenger;

import android.content.DialogInterface;

class LinkChoiceListener implements DialogInterface.OnClickListener {

    final MessagesActivity activity;

    LinkChoiceListener(MessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openLink(activity.links[which]);
    }
}
