/*
 * Sets up the app process: it keeps a static application context, installs MultiDex and Tinker
 * patch support before onCreate, and then starts analytics and crash reporting.
 */
package com.dalbelia.id_guardian.app;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.app.FlutterApplication;

public class MyApplication extends FlutterApplication {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        UMConfigure.init(this, 1, "");


        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID",true);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext so secondary dex files are loaded before any code needs
        // their classes.
        MultiDex.install(this);
        Beta.installTinker();
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }
}
