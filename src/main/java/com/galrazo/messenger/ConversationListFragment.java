/*
 * Shows the SMS/MMS conversation list through a SimpleCursorAdapter fed by one CursorLoader (id
 * 2). onViewCreated builds the adapter and starts the loader, and onLoadFinished hands each new
 * cursor to updateConversations, which swaps it in. While rows bind, ConversationViewBinder fills
 * the shared contacts map, keyed by recipient id. onListItemClick later reads that map to turn a
 * thread's recipient ids into addresses before opening MessagesActivity. While the fragment is
 * resumed, NotificationHelper.enabled is false and any pending notification is cancelled.
 */
package com.galrazo.messenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galrazo.smsutil.NotificationHelper;
import com.galrazo.spamblocker.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConversationListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Maps each recipient id string from recipient_ids to its ContactInfo. It is created in
     * onViewCreated, cleared whenever the loader is created, filled by ConversationViewBinder
     * during binding and read by onListItemClick.
     */
    Map<String, ContactInfo> contacts;
    /**
     * Built in onViewCreated; stays null before that, which is why updateConversations and
     * onLoaderReset check for it.
     */
    SimpleCursorAdapter adapter;
    
    
    /**
     * Returns the contact's thumbnail bitmap, or null. A negative id, such as the -1 that
     * ConversationViewBinder stores for an unmatched address, skips the query entirely. Otherwise
     * the PHOTO_THUMBNAIL_URI column is read and decoded by loadPhotoFromUri.
     */
    public static Bitmap getContactPhoto(ContentResolver contentResolver, long contactId) {
        Bitmap photo = null;
        if (contactId >= 0) {
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            Cursor cursor = contentResolver.query(uri, new String[] { Contacts.PHOTO_THUMBNAIL_URI }, null, null, null);
            
            if (cursor != null) {
                String thumbnailUri = null;
                // An empty cursor or a null column leaves thumbnailUri null, so no decode is tried
                // and null is returned.
                if (cursor.moveToFirst()) {
                    thumbnailUri = cursor.getString(0);
                }
                
                if (thumbnailUri != null) {
                    photo = loadPhotoFromUri(contentResolver, thumbnailUri);
                }
                // The cursor is closed only after the decode, and only when the query returned
                // one.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        
        return photo;
    }
    
    /**
     * Opens the uri read-only and decodes it into a bitmap. It returns null when the file cannot
     * be opened or the decoder yields nothing. The descriptor is closed in finally on both paths.
     */
    private static Bitmap loadPhotoFromUri(ContentResolver contentResolver, String uriString) {
        Bitmap photo = null;
        AssetFileDescriptor afd = null;
        
        try {
            Uri uri;
            // From Honeycomb on, the column value is parsed as a complete uri. On older platforms
            // it is appended as a path segment under Contacts.CONTENT_URI, followed by the photo
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                uri = Uri.parse(uriString);
            } else {
                uri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.CONTENT_URI, uriString),
                    Contacts.Photo.CONTENT_DIRECTORY);
            }
            
            afd = contentResolver.openAssetFileDescriptor(uri, "r");
            
            FileDescriptor fd = afd.getFileDescriptor();
            if (fd != null) {
                photo = BitmapFactory.decodeFileDescriptor(fd, null, null);
            }
            
        } catch (FileNotFoundException e) {
            
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    
                }
            }
        }

        return photo;
    }
    
    /**
     * Only a non-null cursor with at least one row is swapped in. A null or empty result leaves
     * the previously shown cursor in place.
     */
    public void updateConversations(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null && cursor != null && cursor.moveToFirst()) {
            adapter.swapCursor(cursor);
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        switch (id) {
        case 2: // conversation threads
            // Emptying the cache makes the binder resolve every recipient again as rows rebind
            // against the new cursor.
            contacts.clear();
            // simple=true returns one row per thread. The selection drops threads without a
            // snippet and threads whose recipient_ids does not start with a positive number; for
            // "12 15", SQLite's cast reads 12.
            Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
            String[] projection = new String[] { "_id", "recipient_ids", "snippet", "date" };
            loader = new CursorLoader(getActivity(), uri, projection,
                    "snippet IS NOT NULL AND CAST(recipient_ids as integer) > 0", null, null);
            break;
        }

        // Any id other than 2 yields a null loader.
        return loader;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_message, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messenger_main, container, false);
        // Without this call, onCreateOptionsMenu is not invoked and the add-message item never
        // appears.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = null;
        // The adapter returns its cursor moved to the clicked row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        
        String recipientIds = cursor.getString(cursor.getColumnIndex("recipient_ids"));
        String recipientAddresses = "";
        // recipient_ids is space-separated, so "12 15" gives two ids. Their cached addresses are
        // joined as "a, b", the same ", " separator that SendButtonListener splits on.
        String[] recipientIdArray = recipientIds.split(" ");
        
        
        
        for (String recipientId : recipientIdArray) {
                
                // An id whose address lookup failed is left out.
                if (contacts.get(recipientId).address == null) {
                    continue;
                }
                if (recipientAddresses.length() > 0) {
                    recipientAddresses = recipientAddresses + ", "; 
                }
                
                recipientAddresses = recipientAddresses + contacts.get(recipientId).address;
        }
        
        // The thread _id travels as an int extra beside the joined addresses.
        int threadId = cursor.getInt(cursor.getColumnIndex("_id"));
        
        intent = new Intent(getActivity(), MessagesActivity.class);
        intent.putExtra("address", recipientAddresses);
        intent.putExtra("thread_id", threadId);
        
        startActivity(intent);
    }
    
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader is declared raw, so the data arrives as Object and is cast back to the
        // conversations cursor.
        updateConversations(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Swapping in null drops the adapter's reference to the loader's cursor once the loader
        // resets.
        if (adapter != null){
            adapter.swapCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_message_item:
            // No address or thread id is passed, so MessagesActivity opens for a new message.
            Intent intent = new Intent(getActivity(), MessagesActivity.class);
            startActivity(intent);
            return true;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Turned back on when the list leaves the screen; onResume switches it off while the list
        // is visible.
        NotificationHelper.enabled = true;
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        NotificationHelper.enabled = false;
        NotificationHelper.cancelNotification(getActivity());
        
        // Forces rows to rebind, so the unread counts and dates that the binder computes are
        // refreshed.
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // A fresh cache per view creation; no ContactInfo survives a view being rebuilt.
        contacts = new HashMap<String, ContactInfo>();
        
        
        FragmentActivity context = getActivity();
        // recipient_ids is mapped twice, to the picture and to the name view. _id drives the
        // unread count, since the binder counts unread messages by thread id.
        String[] from = new String[] {"recipient_ids", "recipient_ids", "snippet", "_id", "date"};
        int[] to = new int[] {R.id.picture, R.id.contactName, R.id.shortText, R.id.unreadCount, R.id.date};
        
        // The cursor starts as null and arrives from the loader.
        adapter = new SimpleCursorAdapter(context, R.layout.contact_item, null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    
        //sets adapter view binder
        adapter.setViewBinder(new ConversationViewBinder(this));
        
        // Long-press selection of several conversations; ConversationSelectionListener provides
        // the delete action.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new ConversationSelectionListener(this));
        setListAdapter(adapter);
        // Id 2 matches the only case in onCreateLoader.
        getLoaderManager().initLoader(2, null, this);
    }
}
