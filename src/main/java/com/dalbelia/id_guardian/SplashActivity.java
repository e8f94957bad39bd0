/*
 * Shows a splash screen with a see-through status bar and starts MyBannerService. After a 2000 ms
 * delay on the main thread, it reads the "isFirst" flag from the "installSp" preferences, opens
 * GuideActivity or MainActivity, and finishes. onResume and onPause report to MobclickAgent in
 * pairs.
 */
package com.dalbelia.id_guardian;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;
import com.dalbelia.id_guardian.utils.MyBannerService;
import com.dalbelia.id_guardian.utils.SharedPreferencesUtils;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 19 to 22 use the translucent-status window flag, and later versions set a
        // transparent status bar colour instead, so content can draw behind the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }


        Intent intent = new Intent(this, MyBannerService.class);
//启动后台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From API 26, a started service must be started as a foreground service, and that
            // service must then call startForeground soon after.
            this.startForegroundService(intent);
        }else{
            this.startService(intent);
        }

        // Routes after 2000 ms without holding the main thread, so the splash is drawn meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            /**
             * 判断是否是第一次启动
             */

            //找出SharedPreferences对象
            SharedPreferencesUtils install = new SharedPreferencesUtils(getApplicationContext(), "installSp");
            // The default of true means a fresh install, with no stored key, opens the guide. Only
            // a stored false skips it.
            boolean flag = install.getBoolean("isFirst", true);
            if (flag){
                startActivity(new Intent(SplashActivity.this, GuideActivity.class));
            }else {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            }

            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }, 2000);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This must be matched by the onPause call below so the library can time each session.
        MobclickAgent.onResume(this);//统计时长
    }



    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
