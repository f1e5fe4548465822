/*
 * Per-recipient cache entry holding a resolved address, contact id and name, plus a photo that
 * photoLoaded marks as already looked up.
 */
package com.galrazo.messenger;

import android.graphics.Bitmap;

class ContactInfo {
    
    public String address;
    public int contactId;
    public String displayName;
    public boolean photoLoaded;
    public Bitmap photo;

    final ConversationListFragment owner;
    
    ContactInfo(ConversationListFragment owner) {
        this.owner = owner;
        photoLoaded = false;
        photo = null;
    }
}
