/*
 * Main screen with a navigation drawer, where each drawer position swaps a tab pager or the
 * conversation list into the container. On creation it starts BlockService and, on API 19 and
 * above, checks whether this package is the default SMS app. If it is not, and the stored "dont
 * ask" setting is not true, it asks the user to make it the default. It keeps that default state
 * in sync through resume, saved instance state and activity results, and rebuilds the drawer list
 * when the state changes. SENDTO intents are routed to the messages screen.
 */
package com.galrazo.spamblocker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.galrazo.blockservice.BlockRepository;
import com.galrazo.blockservice.BlockService;
import com.galrazo.messenger.ConversationListFragment;
import com.galrazo.messenger.MessagesActivity;
import com.galrazo.navigation.NavigationDrawerCallbacks;
import com.galrazo.navigation.NavigationDrawerFragment;
import com.galrazo.navigation.NavigationPagerAdapter;
import com.galrazo.navigation.TabFragment;

import java.net.URLDecoder;
import java.util.Arrays;

public class MainActivity extends ActionBarActivity implements NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    NavigationDrawerFragment drawerFragment;
    /**
     * Whether this application is the default SMS application.
     */
    boolean isDefaultApp;
    /**
     * Setting key read from BlockRepository; when its stored value parses as true, the default-app
     * prompt is skipped.
     */
    final String dontAskAppKey = "dont_ask_app";
    /**
     * Bundle key under which isDefaultApp survives activity recreation.
     */
    final String isDefaultAppKey = "is_default_app";

    /**
     * Content view of the default-SMS dialog; it is set only when that dialog is shown.
     */
    View dialogView;


    /**
     * Takes the first recipient from an smsto: or sms: URI, selects drawer position 3 and opens
     * MessagesActivity for that address.
     */
    private void handleSendToIntent(Intent intent) {
        if (intent == null || !intent.getAction().equals(Intent.ACTION_SENDTO))
            return;

        try {
            // Example: smsto:%2B123%3B456 decodes to smsto:+123;456, the prefix is stripped, and
            // the split on ';' keeps +123.
            String phoneNumber = URLDecoder.decode(intent.getData().toString(), "UTF-8").
                    replace("smsto:", "").replace("sms:", "");

            String numbers[] = phoneNumber.split(";");
            phoneNumber = numbers[0];
            drawerFragment.setSelectedPosition(3);
            Intent msg = new Intent(this, MessagesActivity.class);
            msg.putExtra("address", phoneNumber);
            startActivity(msg);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = null;
        // Positions 0 to 2 show a tab pager opened on the calls, SMS or info action; positions 3
        // and 4 both show a new conversation list.
        switch (position) {
            case 0:
                fragment = TabFragment.newInstance(R.id.action_calls, new NavigationPagerAdapter(getSupportFragmentManager(), getResources()));
                break;
            case 1:
                fragment = TabFragment.newInstance(R.id.action_sms, new NavigationPagerAdapter(getSupportFragmentManager(), getResources()));
                break;
            case 2:
                fragment = TabFragment.newInstance(R.id.action_info, new NavigationPagerAdapter(getSupportFragmentManager(), getResources()));
                break;

            case 3:
                fragment = new ConversationListFragment();
                break;

            case 4:
                fragment = new ConversationListFragment();
                break;
        }

        // replace removes whatever fragment the container held, so only one section is shown at a
        // time.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }



    @Override
    public void onNavigationDrawerOptionsClicked() {
    }

    @TargetApi(19)
    @Override
    public String[] getMenuItems() {
        // The last entry of menu_actions is offered only on API 19 and above when this package is
        // the default SMS app; otherwise it is cut off, so five entries become four.
        String[] items = getResources().getStringArray(R.array.menu_actions);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return Arrays.copyOfRange(items, 0, items.length-1);
        String defaultSms = Telephony.Sms.getDefaultSmsPackage(this);
        if (!getPackageName().equals(defaultSms))
            return Arrays.copyOfRange(items, 0, items.length-1);
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result is taken to mean the app became the default, whatever the requestCode, and
        // the drawer list is refilled.
        if (resultCode == RESULT_OK) {
            isDefaultApp = true;
            drawerFragment.populateDrawerList();
        }

    }

    @TargetApi(19)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The drawer fragment is declared in the layout, so setContentView must run before this
        // lookup.
        drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        boolean dontAskApp = false;

        // Set up the drawer.
        drawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // The service is started on every creation; starting an already running service only
        // delivers another start request.
        startService(new Intent(this, BlockService.class));

        // A missing setting leaves dontAskApp false, so the prompt is shown.
        String value = BlockRepository.readSetting(getContentResolver(), dontAskAppKey);
        if (value != null) {
            dontAskApp = Boolean.parseBoolean(value);
        }

        isDefaultApp = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
            isDefaultApp = true;

        if (!dontAskApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                !getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialogView = getLayoutInflater().inflate(R.layout.sms_dialog, null);
            builder.setView(dialogView);
            // The Yes and No handlers both receive this activity.
            builder.setPositiveButton("Yes", new DefaultSmsYesListener(this));
            builder.setNegativeButton("No", new DontAskClickListener(this));
            builder.show();
        }

        // The launching intent is handled last, because handleSendToIntent selects a drawer
        // position and needs the drawer set up.
        handleSendToIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // SENDTO intents delivered to an existing instance take the same path as the launch
        // intent.
        handleSendToIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs before onResume, which compares the restored value with the live default and
        // refreshes the drawer if they differ.
        this.isDefaultApp = savedInstanceState.getBoolean(isDefaultAppKey);
    }

    @TargetApi(19)
    @Override
    protected void onResume() {
        super.onResume();
        // Detect change of default application setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The local variable shadows the field; the drawer is rebuilt only when the default
            // SMS app changed, for example in system settings.
            boolean isDefaultApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
            if (this.isDefaultApp != isDefaultApp) {
                this.isDefaultApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
                drawerFragment.populateDrawerList();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(isDefaultAppKey, this.isDefaultApp);
    }
}
