/*
 * List fragment that shows rows of a content provider URI through a cursor loader and lets the
 * user delete single rows from a context menu. The layout, URI, projection, selection, sort order,
 * item layout and view ids must be set before the view is created. onViewCreated builds a
 * SimpleCursorAdapter from them and starts loader 1. That loader's cursors arrive in
 * onLoadFinished and are swapped into the adapter. Context item clicks are handled only when the
 * item's group id equals this instance's groupId.
 */
package com.galrazo.spamblocker;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class CursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    public int layoutId;
    protected SimpleCursorAdapter adapter;
    protected Uri contentUri;
    protected String[] projection;
    protected String selection;
    protected String sortOrder;
    protected int itemLayout;
    protected int[] viewIds;
    private int groupId;
    /**
     * Current selection action mode, if any; setUserVisibleHint finishes it when the fragment is
     * paged out of view.
     */
    ActionMode actionMode;
    /**
     * Shared by all instances and incremented by each constructor call, so the first fragment gets
     * groupId 1, the second 2, and so on.
     */
    protected static int idCounter = 0;



    public CursorListFragment() {
        super();
        groupId = ++idCounter;
    }

    public void setContentUri(Uri newContentUri) {
        contentUri = newContentUri;
    }

    /**
     * Only a non-null cursor with at least one row is swapped in; an empty cursor, where
     * moveToFirst fails, leaves the previous rows in the adapter.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null && cursor != null) {
            if (cursor.moveToFirst()) {
                adapter.swapCursor(cursor);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from another group belong to a different fragment's menu; returning false lets the
        // framework pass them on.
        if(item.getGroupId() != this.groupId)
            return false;

        switch(item.getItemId()) {
            case 0:
            {
                AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                Activity activity = getActivity();
                // Builds a where clause such as _id=42 from the long-pressed row's id, so only
                // that row is deleted.
                String clause = String.format("%s=%d", BaseColumns._ID, mi.id);
                activity.getContentResolver().delete(contentUri, clause, null);
                return true;
            }
        }
        // Any other item id in this group is still reported as handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on this fragment's own list build the menu.
        if (v.getId()==getListView().getId()) {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor c = (Cursor)adapter.getItem(mi.position);
            Activity activity = getActivity();
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.delete_menu, menu);
            // Column 1 is the first projection column after the row id, and its value becomes the
            // menu title.
            menu.setHeaderTitle(c.getString(1));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 1, the one started in onViewCreated, is known; any other id gets null.
        if (id == 1)
            return new CursorLoader(getActivity(), contentUri, projection, selection, null, sortOrder);
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv = getListView();
        // Single clicks go to ListItemCheckListener, and modal multiple choice lets
        // DeleteModeCallback drive the selection action mode.
        lv.setOnItemClickListener(new ListItemCheckListener(this));
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lv.setMultiChoiceModeListener(new DeleteModeCallback(this));

        // The first projection column is the row id and is not bound to a view
        String adapterProjection[] = new String[projection.length - 1];
        // With projection {_id, name, number}, adapterProjection becomes {name, number}, and these
        // are bound in order to viewIds.
        System.arraycopy(projection, 1, adapterProjection, 0, adapterProjection.length);
        // The cursor starts as null until the loader delivers one.
        adapter = new SimpleCursorAdapter(getActivity(), itemLayout, null, adapterProjection, viewIds,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(adapter);
        // initLoader reuses an existing loader with id 1 if one survives; otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The action mode is finished only when the fragment is being hidden while still visible,
        // so a multi-select ends when the user pages away.
        if (visible || !isVisible())
            return;

        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
