/*
 * Drives the settings screen shared by call and SMS filters, binding a number input, an add button
 * and two checkboxes to the block repository. Numbers typed or picked flow through the input's
 * listeners into BlockRepository.addFilter. Checkbox toggles are broadcast as "BlockService"
 * intents and also written as settings. The list's content URI depends on whether the screen edits
 * a black list or a white list. setBlackList is called before super.onViewCreated, so the URI is
 * set before the base class's own view setup runs.
 */
package com.galrazo.spamblocker;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.galrazo.blockservice.BlockRepository;

/**
 * Shared settings screen for call and SMS filters. Subclasses set the type and keys, and
 * newInstance sets enabledKey and the IsBlackList and EnabledKey arguments.
 */
public class BlockSettingsFragment extends CursorListFragment {

    protected int filterType;
    protected String enabledKey;
    protected String keepContactsKey;
    protected boolean blackList;
    PhoneNumberEdit numberInput;
    Button addButton;

    /**
     * Sends an intent with action "BlockService" carrying the filter type, the list kind and one
     * boolean extra named by key. For example, key "Active" with false reports that the list was
     * switched off.
     */
    public void broadcastSetting(String key, boolean state) {
        Intent command = new Intent("BlockService");
        command.putExtra("Type", filterType);
        command.putExtra("IsBlackList", blackList);
        command.putExtra(key, state);
        getActivity().sendBroadcast(command);
    }

    /**
     * Keeps the list kind and the list's content URI in step, so both change together.
     */
    public void setBlackList(boolean value) {
        blackList = value;
        setContentUri(BlockRepository.uriFor(blackList));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        setBlackList(args.getBoolean("IsBlackList"));
        // Restores enabledKey from the arguments that the newInstance factories fill.
        enabledKey = args.getString("EnabledKey");
        super.onViewCreated(view, savedInstanceState);
        numberInput = (PhoneNumberEdit)view.findViewById(R.id.newFilter);
        numberInput.addTextChangedListener(new NumberTextWatcher(this));
        numberInput.setOnItemListener(new NumberAddListener(this));
        numberInput.setFragmentManager(getFragmentManager());
        addButton = (Button)view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new AddButtonListener(this));

        ContentResolver resolver = getActivity().getContentResolver();

        CheckBox enabled = (CheckBox)view.findViewById(R.id.enabled);
        String settingValue = BlockRepository.readSetting(resolver, enabledKey);
        // A stored value wins. With none stored yet, the checkbox's layout default is written, so
        // the setting exists from then on.
        if (settingValue != null) {
            enabled.setChecked(Boolean.parseBoolean(settingValue));
        } else {
            BlockRepository.writeSetting(getActivity().getContentResolver(),
                    enabledKey, Boolean.toString(enabled.isChecked()));
        }
        // The listener is attached after setChecked, so restoring the saved state neither
        // broadcasts nor rewrites it.
        enabled.setOnCheckedChangeListener(new BlockEnabledListener(this));

        CheckBox acceptContacts = (CheckBox)view.findViewById(R.id.keepContacts);
        // The accept-contacts option applies only to white lists. On a black list it is hidden and
        // gets no listener.
        if (blackList) {
            acceptContacts.setVisibility(View.GONE);
        } else {
            settingValue = BlockRepository.readSetting(resolver, keepContactsKey);
            // Unlike enabledKey, a missing value here is not written back; the checkbox keeps its
            // layout default.
            if (settingValue != null) {
                acceptContacts.setChecked(Boolean.parseBoolean(settingValue));
            }
            acceptContacts.setOnCheckedChangeListener(new AcceptContactsListener(this));
        }
    }

}
