/*
 * Phone number field that, when tapped while empty, offers a menu to type the number or pick it
 * from contacts, the call log or the SMS inbox. The menu appears only after setFragmentManager has
 * been called, because the pickers are dialog fragments shown through that manager.
 * FilterChoiceListener builds those pickers and caches them in filterDialogs. The field is made
 * focusable when it gets text or manual entry is chosen, and non-focusable when it is empty or
 * loses focus while empty, so a tap on an empty field arrives as a click instead of focusing it.
 */
package com.galrazo.spamblocker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class PhoneNumberEdit extends EditText implements View.OnClickListener, View.OnFocusChangeListener {
    FragmentManager fragmentManager;
    /**
     * Read from the pickerEnabled XML attribute and passed to every picker dialog; defaults to
     * true.
     */
    boolean pickerEnabled = true;
    /**
     * Cached picker dialogs, indexed by menu choice minus one; null until the first pick.
     */
    ArrayList<NumberPickerDialog> filterDialogs;
    /**
     * Listeners registered through setOnItemListener.
     */
    protected ArrayList<NumbersChosenListener> itemListeners = new ArrayList<>();

    public PhoneNumberEdit(Context context) {
        super(context);
        setOnClickListener(this);
        setOnFocusChangeListener(this);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public PhoneNumberEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnFocusChangeListener(this);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        readAttributes(attrs);
    }

    /**
     * Used for the manual-entry choice: it restores the focusability removed while the field was
     * empty, toggles the soft keyboard and requests focus.
     */
    final void showKeyboard() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        requestFocus();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PhoneNumberEdit);

        // If the attribute is absent, the picker stays enabled.
        if (a.hasValue(R.styleable.PhoneNumberEdit_pickerEnabled)) {
            pickerEnabled = a.getBoolean(R.styleable.PhoneNumberEdit_pickerEnabled, true);
        }

        a.recycle();
    }

    private void showSourceMenu(View v) {
        EditText phoneNumberEdit = (EditText) v;
        // The menu is offered only for an empty field; once a number is present, taps edit it
        // normally.
        if (phoneNumberEdit == null || phoneNumberEdit.getText().length() > 0)
            return;

        // Item order must match the which values handled in FilterChoiceListener: 0 manual, 1
        // contacts, 2 call log, 3 SMS.
        String[] items = new String[] {
            getResources().getString(R.string.manual),
            getResources().getString(R.string.fromContactList),
            getResources().getString(R.string.fromCallList),
            getResources().getString(R.string.fromSmsList) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog sourceDialog = builder.setItems(items, new FilterChoiceListener(this)).create();
        sourceDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (fragmentManager != null)
            showSourceMenu(v);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving an empty field drops its focusability again, so the next tap reopens the source
        // menu.
        if (!hasFocus && getText().length() <= 0) {
            setFocusable(false);
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setOnItemListener(NumbersChosenListener listener) {
        itemListeners.add(listener);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Filled text, whether typed or picked, makes the field editable by touch; empty text
        // returns it to click-to-choose mode.
        if (text.length() > 0) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        } else {
            setFocusable(false);
        }
    }
}
