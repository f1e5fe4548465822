/*
 * Robolectric tests of what MainActivity does at start: which drawer entries and pager pages
 * appear, whether it asks to become the default SMS app and how the answer is kept, how an smsto
 * link is routed, and how the application sets up crash reporting and the manifest's MMS receiver.
 * Every test runs between StartApp.installStandIns in setUp and StartApp.stopStandIns in tearDown,
 * and launches the activity through StartApp.launch. Most checks first idle the main looper,
 * because fragment transactions and dialog clicks are posted to it and only take effect once it
 * runs.
 */
package com.galrazo.spamblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galrazo.blockservice.BlockRepository;
import com.galrazo.messenger.ConversationListFragment;
import com.galrazo.messenger.MessagesActivity;
import com.galrazo.navigation.TabFragment;
import com.galrazo.stubs.StartApp;

import java.util.Arrays;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        StartApp.installStandIns();
    }

    @After
    public void tearDown() {
        StartApp.stopStandIns();
    }

    /**
     * Launches with a null intent, as a plain start from the launcher would, and returns the
     * activity the controller built.
     */
    private static MainActivity start() throws Exception {
        return StartApp.<MainActivity>launch(null).get();
    }

    private static ListView drawer(MainActivity activity) {
        // The drawer fragment's root view is cast to a ListView, so its count and checked item can
        // be read directly.
        return (ListView) activity.drawerFragment.getView();
    }

    private static Fragment shown(MainActivity activity) {
        // Returns the fragment in R.id.container, where a drawer selection places its top-level
        // fragment, either the TabFragment or a conversation list.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Every page whose view stands in the pager on screen is of one of these classes.
     */
    private static void assertPages(MainActivity activity, Class<?>... pageClasses) {
        // Idling first lets pending pager and fragment transactions finish, so getFragments
        // reflects the drawer entry just selected.
        shadowOf(Looper.getMainLooper()).idle();
        int shownPages = 0;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments whose view hangs directly in the shared static TabFragment.mViewPager
            // count, so pages kept by the fragment manager from an earlier entry but detached from
            // the pager are ignored.
            if (page != null && page.getView() != null && page.getView().getParent() == TabFragment.mViewPager) {
                // The failure message is the page's simple class name, so a wrong page is named in
                // the report.
                assertTrue(page.getClass().getSimpleName(), Arrays.asList(pageClasses).contains(page.getClass()));
                shownPages++;
            }
        }
        // Exactly two pages must be attached, so an empty pager or one holding a third page fails
        // too.
        assertEquals(2, shownPages);
    }

    @Test
    public void startShowsTheDrawerAndTheCallPagesAndStartsTheService() throws Exception {
        MainActivity activity = start();

        // Nothing but the launch runs before this, so the launch itself must have started the
        // service.
        assertNotNull(StartApp.service);
        ListView drawer = drawer(activity);
        // Not the default SMS app: the last entry is left out.
        assertEquals(4, drawer.getCount());
        // Entry 0, the calls entry, is selected by default.
        assertTrue(drawer.isItemChecked(0));
        assertTrue(shown(activity) instanceof TabFragment);
        // The title of page 2 comes from the adapter, so it can be read although only pages 0 and
        // 1 are attached.
        assertEquals("Blocked calls", TabFragment.mViewPager.getAdapter().getPageTitle(2));
        assertPages(activity, CallsBlockFragment.class);
    }

    @Test
    public void eachDrawerEntryShowsItsOwnPages() throws Exception {
        MainActivity activity = start();

        // The order leaves entry 0 and returns to it, so each switch must replace the pager's
        // pages rather than keep those of the previous entry.
        activity.drawerFragment.setSelectedPosition(1);
        assertPages(activity, SmsBlockFragment.class);
        activity.drawerFragment.setSelectedPosition(2);
        assertPages(activity, PhoneInfoFragment.class, PhoneCommentFragment.class);
        activity.drawerFragment.setSelectedPosition(0);
        assertPages(activity, CallsBlockFragment.class);
        // Entry 3 puts a conversation list in the container instead of the pager, so assertPages
        // cannot be used and the looper is idled by hand.
        activity.drawerFragment.setSelectedPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ConversationListFragment);
        assertTrue(drawer(activity).isItemChecked(3));
    }

    @Test
    public void yesAsksToBecomeTheDefaultSmsAppAndAnOkResultRebuildsTheDrawer() throws Exception {
        MainActivity activity = start();
        // No default SMS package is set, so the start shows the prompt.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The request is started for a result, so the reply is fed back to the activity through
        // receiveResult below.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(activity.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // The package is made default before the OK result arrives, so when the drawer is rebuilt
        // this app already counts as default and the fifth entry appears.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(5, drawer(activity).getCount());
    }

    @Test
    public void noWithTheBoxCheckedKeepsThePromptAway() throws Exception {
        MainActivity activity = start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) activity.dialogView.findViewById(R.id.stopAsking)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal is stored as the string "true" under dont_ask_app, which the next start
        // reads before deciding to prompt.
        assertEquals("true", BlockRepository.readSetting(activity.getContentResolver(), "dont_ask_app"));

        // Clearing the latest dialog makes a null afterwards prove that the second start showed
        // none.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noWithTheBoxUncheckedAsksAgain() throws Exception {
        start();
        // Refusing with the box unchecked stores nothing, so the next start must prompt again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlertDialog.reset();
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theDefaultSmsAppIsNotAskedAndListsTheLastEntry() throws Exception {
        // This app is made default before the launch, so no prompt is shown and the drawer has
        // five entries from the start.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = start();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, drawer(activity).getCount());
        // Entry 4 exists only for the default app and shows the conversation list.
        activity.drawerFragment.setSelectedPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ConversationListFragment);
    }

    @Test
    public void anSmsToLinkOpensTheConversationWithTheFirstNumber() throws Exception {
        // The URI holds two recipients separated by ';', the first with its '+' percent-encoded as
        // "%2B".
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B16505551234;+16505550000"));
        MainActivity activity = StartApp.<MainActivity>launch(link).get();

        // The activity passes the link on by starting MessagesActivity with the number as the
        // "address" extra, while it shows the conversation list itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), opened.getComponent().getClassName());
        // Only the first recipient is passed, decoded from "%2B16505551234" to "+16505551234"; the
        // second is dropped.
        assertEquals("+16505551234", opened.getStringExtra("address"));
        assertTrue(shown(activity) instanceof ConversationListFragment);
    }

    @Test
    public void theApplicationStartsCrashReportsByMail() {
        // Robolectric creates the application class named in the manifest, so its setup has run
        // before any test.
        assertSame(BlockApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(ACRA.getErrorReporter());
        // The toast text resource and the mail target in the config show that crash reports are
        // set up to show a toast and to be sent by mail.
        assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
        assertEquals("reports@mail.example", ACRA.getConfig().mailTo());
    }

    @Test
    public void anMmsPushReachesTheManifestsReceiver() {
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        push.setType("application/vnd.wap.mms-message");
        // Querying with the MMS MIME type checks that the manifest declares a receiver for pushes
        // of that type.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(push, 0).isEmpty());

        ShadowLog.clear();
        // Robolectric registers the manifest's receivers by their actions alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION));
        // The broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The receiver is expected to log the action at debug level; the results are OR-ed
            // over all log items, so their order does not matter.
            logged |= item.type == Log.DEBUG && Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(item.msg);
        }
        assertTrue(logged);
    }
}
