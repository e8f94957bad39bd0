/*
 * Inflates the guide layout and wires its start button: a tap writes isFirst as false into the
 * installSp preferences file, opens MainActivity and then closes the guide itself.
 */
package com.dalbelia.id_guardian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbelia.id_guardian.utils.SharedPreferencesUtils;

/**
 * First-run guide. Its start button records that the guide was seen, so later launches go
 * straight to MainActivity.
 */
public class GuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // putValues ends with commit, so the flag is written synchronously, as a real
                // boolean via putBoolean, before MainActivity starts.
                new SharedPreferencesUtils(getApplicationContext(), "installSp")
                        .putValues(new SharedPreferencesUtils.ContentValue("isFirst", false));
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                // Finishing takes the guide off the back stack, so pressing Back in MainActivity
                // does not return here.
                finish();
            }
        });
    }
}
