/*
 * Carries out the option picked in the dialog for activity.link. The same five indexes act
 * differently depending on whether the link matches Patterns.WEB_URL or is treated as a phone
 * number. Web links are rewritten in place to a full http(s) form before any action uses them.
 */
package com.galrazo.messenger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Patterns;

class LinkActionListener implements DialogInterface.OnClickListener {
    
    final MessagesActivity activity;
    
    LinkActionListener(MessagesActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Anything that is not a web URL is handled as a phone number by every branch below.
        boolean webUrl = Patterns.WEB_URL.matcher(activity.link).matches();
        
        if (webUrl) {
            
            if (!(activity.link.startsWith("www.") || activity.link.startsWith("http://")
                    || activity.link.startsWith("https://"))) {
                activity.link = "www." + activity.link;
            }
            if (!(activity.link.startsWith("http://") || activity.link.startsWith("https://"))) {
                activity.link = "http://" + activity.link;
            }
        }
        
        Intent intent = null;

        switch (which) {
        // Option 0 opens the web page or starts a call directly with ACTION_CALL.
        case 0:
            if (webUrl) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(activity.link));
            } else {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.fromParts("tel", activity.link, null));
            }

            activity.startActivity(intent);
            break;

        case 1:
            
            if (webUrl) {
                intent = new Intent(Intent.ACTION_INSERT, Browser.BOOKMARKS_URI);
                intent.putExtra("url", activity.link);
            } else {
                // For a number, option 1 starts a new MessagesActivity addressed to it and
                // finishes the current one.
                intent = new Intent(activity.getBaseContext(), MessagesActivity.class);
                intent.putExtra("address", activity.link);
                activity.startActivity(intent);
                activity.finish();
                // Nulling the intent stops the shared start below from launching the message
                // screen a second time.
                intent = null;
            }
            
            if (intent != null) {
                activity.startActivity(intent);    
            }
            break;
        
        case 2:
            // Option 2 copies the link, web or phone, under the clip label "phone".
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
            ClipData clip = ClipData.newPlainText("phone", activity.link); 
            clipboard.setPrimaryClip(clip); 
            
            break;
        
        case 3:
            intent = new
           Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.fromParts("tel", activity.link, null));
            activity.startActivity(intent);
            
            break;
            
        case 4:
            // Option 4 opens the contact insert-or-edit screen with the link prefilled as the
            // phone.
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType("vnd.android.cursor.item/contact");
            intent.putExtra("phone", activity.link);
            activity.startActivity(intent);
           
            
            break;
        default:
            break;
        }
    }
}
