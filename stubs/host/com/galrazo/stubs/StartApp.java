/*
 * Starts the app in Robolectric as the phone would: it puts in the phone's stand-ins (its
 * providers, its SIM country, its SMS service, the comment service), launches the activity that
 * the manifest names for the launcher, creates BlockService as the system does after
 * startService, prints what the screen shows and saves a picture of the window as
 * target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
package com.galrazo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.galrazo.blockservice.BlockService;
import com.galrazo.navigation.TabFragment;
import com.galrazo.spamblocker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static PhoneProvider phoneProvider;
    public static CommentServer commentServer;
    public static BlockService service;

    /**
     * The phone's part before the app runs: its providers, its SIM country, its SMS service and the
     * comment service.
     */
    public static void installStandIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneProvider = PhoneProvider.install();
        // The SIM country is fixed at us here, whatever SIM the phone holds.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        commentServer = new CommentServer(app.getString(R.string.u));
        service = null;
        installSmsService();
    }

    /**
     * The phone's SMS service, which SmsManager asks for the subscription to send on. The sends
     * themselves are recorded by Robolectric's ShadowSmsManager.
     */
    private static void installSmsService() {
        Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("getPreferredSmsSubscription")) {
                        return 1;
                    }
                    if (type == IBinder.class) {
                        return binder;
                    }
                    if (type == Bundle.class) {
                        return new Bundle();
                    }
                    // Every other ISms call does nothing and returns false, 0 or null, where the
                    // phone's SMS service acts on it; the preferred subscription above is always
                    // 1.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                });
        binder.attachInterface(sms, ISms.class.getName());
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    public static void stopStandIns() {
        if (commentServer != null) {
            commentServer.stop();
            commentServer = null;
        }
    }

    /**
     * Launches the activity that the manifest names for this intent, and creates the services it
     * started. The intent is the launcher's when null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<T> activityClass = (Class<T>) Class.forName(info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        startServices();
        return controller;
    }

    /**
     * Creates BlockService on its first start, as the system does; later starts reach the one running.
     */
    public static void startServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(BlockService.class, started).create().get();
            }
            // Every start is passed flags 0 and start id 1, where the system gives each start of a
            // service a new start id.
            service.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        stopStandIns();
    }

    @Test
    public void start() throws Exception {
        installStandIns();
        FragmentActivity activity = StartApp.<FragmentActivity>launch(null).get();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("BlockService running: " + (service != null));
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer entry " + i + ": " + drawer.getItemAtPosition(i)
                    + (drawer.isItemChecked(i) ? " (shown)" : ""));
        }
        ViewPager pager = TabFragment.mViewPager;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Page " + i + ": " + pager.getAdapter().getPageTitle(i)
                    + (pager.getCurrentItem() == i ? " (shown)" : ""));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + activity.getString(R.string.default_sms_question));
        }
        View window = activity.getWindow().getDecorView();
        try {
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the window: target/start.png");
        } catch (Throwable ex) {
            System.out.println("No picture: " + ex);
        }
    }
}
