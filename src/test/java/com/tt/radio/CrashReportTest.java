/*
 * Raises a handled exception through ACRA, then plays the system's part: it finds the last queued
 * SenderService start and runs that intent as an IntentService. The report StandIn collected is
 * then checked for the package name, version code 1, the exception message in the stack trace, the
 * BuildConfig fields and the device fields.
 */
package com.tt.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportReachesTheCollector() throws Exception {
        StandIn.start();
        Application context = RuntimeEnvironment.getApplication();
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom in the player"));
        // The system's part: starting the sender service ACRA asked for
        Intent send = null;
        // Drains every queued service start and keeps the last one naming SenderService; if none
        // does, send stays null.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SenderService.class.getName())) send = started;
        }
        Robolectric.buildIntentService(SenderService.class, send).create().handleIntent();

        // Reads the first collected report, so it relies on StandIn.crashReports holding only this
        // test's report at index 0.
        Map<String, String> report = StandIn.crashReports.get(0);
        assertEquals("com.tt.radio", report.get("PACKAGE_NAME"));
        assertEquals("1", report.get("APP_VERSION_CODE"));
        assertTrue(report.get("STACK_TRACE").contains("boom in the player"));
        assertTrue(report.get("BUILD_CONFIG").contains("APPLICATION_ID=com.tt.radio"));
        assertTrue(report.containsKey("ANDROID_VERSION") && report.containsKey("PHONE_MODEL"));
    }
}
