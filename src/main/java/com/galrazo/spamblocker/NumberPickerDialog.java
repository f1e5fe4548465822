/*
 * Shows a dialog that lists phone numbers loaded from a content URI and lets the user pick one or
 * several. Parameters travel in the arguments bundle from newInstance to onViewCreated, which
 * builds the adapter and starts a cursor loader. onLoadFinished then fills contacts with one map
 * per distinct number and refreshes the list. Row taps and the multi-select action mode are
 * handled by separate listener classes, which read listView and contacts and report picks to
 * selectionListeners.
 */
package com.galrazo.spamblocker;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.galrazo.smsutil.MessageUtils;

public class NumberPickerDialog extends DialogFragment
        implements LoaderCallbacks<Cursor> {

    /**
     * Each registered listener receives every pick, in the order the listeners were registered.
     */
    protected ArrayList<NumberSelectionListener> selectionListeners = new ArrayList<NumberSelectionListener>();
    protected SimpleAdapter adapter;
    ListView listView;
    /**
     * This list backs the adapter: each entry maps "name" and "phone", and its positions match the
     * list rows.
     */
    ArrayList<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
    private Uri uri;
    private String[] projection;
    private String sortOrder;
    private View progressView;

    /**
     * Only uri.toString() is stored, so a null uri throws here; onViewCreated parses the string
     * back.
     */
    public static NumberPickerDialog newInstance(String title, Uri uri, String[] projection,
                                                 String sortOrder, boolean multiSelect) {
        NumberPickerDialog fragment = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Uri", uri.toString());
        args.putStringArray("Projection", projection);
        args.putString("SortOrder", sortOrder);
        args.putBoolean("IsMultiSelect", multiSelect);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the URI, projection and sort order that onViewCreated sets before it calls
        // initLoader.
        return new CursorLoader(getActivity(), uri, projection, null, null, sortOrder);
    }

    /**
     * Reads column 1 as the name and column 2 as the phone, so the projection needs at least three
     * columns in that order.
     */
    public void loadContacts(Loader<Cursor> loader, Cursor cursor) {
        progressView.setVisibility(View.GONE);
        // A null or empty cursor only hides the progress view, and contacts keeps its previous
        // entries.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        ArrayList<String> numbers = new ArrayList<String>();

        contacts.clear();

        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                // Rows with the number "-1", and numbers already seen, are skipped. For example,
                // rows (A, "100") and (B, "100") keep only A's entry.
                if (number.equals("-1") ||
                        numbers.contains(number))   //exclude repeating numbers
                    continue;

                numbers.add(number);
                Map<String, Object> item = new HashMap<String, Object>();

                // A missing name is looked up by number. If no contact name is found, the original
                // value is kept, and a null name is later hidden by ContactNameBinder.
                if (name == null || name.isEmpty()) {
                    Pair<Integer, String> contact = MessageUtils.lookupContactName(getActivity().getContentResolver(), number);
                    if (contact != null && contact.second != null) {
                        name = contact.second;
                    }
                }
                item.put("name", name);
                item.put("phone", number);
                contacts.add(item);

            } while (cursor.moveToNext());
        }
        // The adapter holds this same list object, so notifying it is enough to show the new rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadContacts(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void addSelectionListener(NumberSelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_dialog, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String title = args.getString("Title");
        uri = Uri.parse(args.getString("Uri"));
        projection = args.getStringArray("Projection");
        sortOrder = args.getString("SortOrder");
        // A missing sort order falls back to the call log's default order.
        if (sortOrder == null)
            sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;

        // Multi-select is the default when the argument is absent.
        boolean multiSelect = args.getBoolean("IsMultiSelect", true);

        listView = (ListView) view.findViewById(R.id.dialogList);
        progressView = view.findViewById(R.id.filterProgress);
        getDialog().setTitle(title);

        // Entries from an earlier view are cleared, so a recreated view starts empty until the
        // loader delivers.
        if (contacts.size() > 0)
            contacts.clear();

        progressView.setVisibility(View.VISIBLE);

        String[] adapterFrom = new String[projection.length - 1];
        System.arraycopy(projection, 1, adapterFrom, 0, adapterFrom.length);
        // Only the "name" and "phone" keys are mapped, to R.id.name and R.id.phone.
        adapter = new SimpleAdapter(getActivity(), contacts, R.layout.filter_dialog_item, new String[]{"name", "phone"},
                new int[]{R.id.name, R.id.phone});
        adapter.setViewBinder(new ContactNameBinder(this));

        listView.setAdapter(adapter);

        // The choice mode decides how ContactItemClickListener treats a tap. In modal multiple
        // mode a tap checks the row; in single mode it picks the number and dismisses the dialog.
        if (multiSelect)
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        else
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new ContactItemClickListener(this));
        listView.setMultiChoiceModeListener(new ContactMultiChoiceListener(this));

        // Starts loader id 1 with this dialog as its callbacks; onCreateLoader reads the fields
        // set above.
        getLoaderManager().initLoader(1, null, this);
    }
}
