/*
 * Application class that starts the ACRA crash reporter when the process is created, so crashes
 * are reported by mail and announced to the user with a toast.
 */
package com.galrazo.spamblocker;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        mailTo = "reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)

public class BlockApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // ACRA.init runs right after super.onCreate so that reporting is active before any
        // activity starts.
        ACRA.init(this);
    }
}
