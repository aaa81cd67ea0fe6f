/*
 * Sets up the application process: crash reporting through ACRA is configured first, then the push
 * registration service is started once the app is created. Reports are posted as form fields
 * carrying the listed report fields, including logcat and the stack trace.
 */
package com.tt.radio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.tt.radio.GCM.RegistrationIntentService;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "https://www.crashcollector.example/AppCrashReports/index.php",
        customReportContent = {ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.BUILD_CONFIG},
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.FORM
)
public class RadioApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();


        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Runs on every process start, so registration is requested each time the app launches,
        // not only the first time.
        startService(intent);

    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so ACRA is already catching crashes when the
        // service starts; the form address set here matches the one in the annotation.
        ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
        config.setBuildConfigClass(BuildConfig.class);
        config.setFormUri("https://www.crashcollector.example/AppCrashReports/index.php");
        ACRA.init(this,config);
    }
}
