/*
 * Binds each conversation row's five mapped views from the loader cursor, caching recipient
 * details in the fragment's contacts map. The picture branch resolves every recipient id into a
 * ContactInfo, getting the address through MessageUtils and then a contact name. The name view
 * reads those cached entries, and the unread count and date are computed on each bind.
 */
package com.galrazo.messenger;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrazo.smsutil.DateFormatUtils;
import com.galrazo.smsutil.MessageUtils;
import com.galrazo.spamblocker.R;

class ConversationViewBinder implements SimpleCursorAdapter.ViewBinder {
    
    final ConversationListFragment fragment;
    
    ConversationViewBinder(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        
        // Returning false would let SimpleCursorAdapter bind the view itself; each of the five
        // mapped views returns true here.
        boolean bound = false;
        
        if (view.getId() == R.id.picture) {
            
            ImageView pictureView = (ImageView) view;

            String[] recipients = cursor.getString(columnIndex).split(" ");
            
            ContentResolver contentResolver = fragment.getActivity().getContentResolver();
            
            
           // Each id is resolved once and then reused by later binds until onCreateLoader clears
           // the map.
           for (String id : recipients) {
               
               if (!fragment.contacts.containsKey(id)) {
                   ContactInfo contactInfo = new ContactInfo(fragment);
                   
                   // -1 marks "no matching contact", which makes getContactPhoto skip its query.
                   contactInfo.contactId = -1;
                   contactInfo.address = MessageUtils.getAddressById(contentResolver, id);
                   
                   if (contactInfo.address != null) {
                        Pair<Integer, String> contactNameInfo = MessageUtils.lookupContactName(contentResolver, contactInfo.address);
                       
                       // A name is stored only when the lookup finds one. Otherwise displayName
                       // stays null and the name view falls back to the address.
                       if (contactNameInfo != null && contactNameInfo.second != null) {
                           contactInfo.contactId = contactNameInfo.first;
                           contactInfo.displayName = contactNameInfo.second;
                       }
                   }
                   // The entry is stored even when the address lookup failed, so later reads of
                   // this id find an entry.
                   fragment.contacts.put(id, contactInfo);
               }
           }
           
           // Several recipients show the group drawable, and no photo is looked up.
           if (recipients.length > 1) {
                pictureView.setImageResource(R.drawable.group_photo_black);
                bound = true;
            } else {
                String id = recipients[0];
                ContactInfo contactInfo = fragment.contacts.get(id);
                Bitmap contactPhoto = null;
                
                // photoLoaded prevents repeat queries. A null result is cached too, so a contact
                // with no photo is not re-queried until the map is cleared.
                if (contactInfo.photoLoaded) {
                    contactPhoto = contactInfo.photo;
                } else {
                    contactPhoto = ConversationListFragment.getContactPhoto(contentResolver, fragment.contacts.get(id).contactId);
                }
                
                if (!contactInfo.photoLoaded) {
                    contactInfo.photoLoaded = true;
                    contactInfo.photo = contactPhoto;
                }

                if (contactPhoto != null) {
                    pictureView.setImageBitmap(contactPhoto);
                } else {
                    pictureView.setImageResource(R.drawable.contact_photo_black);
                }
                bound = true;
            }
        } else if (view.getId() == R.id.contactName) {
            TextView contactNamesView = (TextView) view;
            
            
            // The picture view comes before this one in the adapter's to array, so its branch has
            // already put every id of the row into the map.
            String[] contactsIds = cursor.getString(columnIndex).split(" ");

            StringBuilder sb = new StringBuilder();
            
            for (String id : contactsIds) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                
                ContactInfo contactInfo = fragment.contacts.get(id);
                
                // For example, a row with one named contact and one unknown number reads "Name,
                // number".
                sb.append(contactInfo.displayName != null ? contactInfo.displayName : contactInfo.address);
            }
            contactNamesView.setText(sb.toString());
            bound = true;
        } else if (view.getId() == R.id.shortText) {
            TextView snippetView = (TextView) view;
            
            if (cursor.getString(columnIndex) == null) {
                snippetView.setText("");
                bound = true;
            } else {

                // Newlines become spaces so a multi-line snippet reads as one line.
                snippetView.setText(cursor.getString(columnIndex).replace('\n', ' '));
                bound = true;
            }
        } else if (view.getId() == R.id.unreadCount) {
            TextView unreadView = (TextView) view;

            String threadId = cursor.getString(columnIndex);
            
            // A provider query is run on every bind; a count of 3 shows as "(3)", and 0 shows
            // nothing.
            int unreadCount = MessageUtils.countUnreadSms(fragment.getActivity().getContentResolver(), threadId);
            
            if (unreadCount > 0) {
                unreadView.setText(String.format("(%d)", unreadCount));
            } else {
                unreadView.setText("");
            }
            bound = true;
        } else if (view.getId() == R.id.date) {
            long dateMillis = cursor.getLong(columnIndex);

            TextView dateView = (TextView) view;
            
            dateView.setText(DateFormatUtils.formatMillis(dateMillis, false));
            bound = true;
        }
        
        
        return bound;
    }
}
