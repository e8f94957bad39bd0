/*
 * Routes each home button to a capture screen and shows what comes back in one text view. Head and
 * bill captures use startActivity, and their picture paths arrive later as TakePicEnent events on
 * the main thread. ID-card scans use startActivityForResult and return through onActivityResult.
 * The last scanned ID number and the last bill picture path are kept in fields and handed to the
 * bill screen as extras.
 */
package com.dalbelia.id_guardian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbelia.id_guardian.camera.BillCameraActivity;
import com.dalbelia.id_guardian.camera.CameraActivity;
import com.dalbelia.id_guardian.event.TakePicEnent;
import com.kernal.passportreader.sdk.CardsCameraActivity;
import com.kernal.passportreader.sdk.model.ResultBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen: opens each capture screen and shows what it returns. The buttons call onClick
 * from the layout; the ID-card buttons carry the scan type as their tag.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private static final int REQUEST_SCAN = 1;
    private TextView resultTxt;
    /**
     * Both start null and are passed to the bill screen even before any scan or bill picture has
     * happened.
     */
    private String lastIdNo, lastBillPath;
    /**
     * Reset on every tap, so a picture event updates lastBillPath only if the bill button was the
     * latest button pressed.
     */
    private boolean waitingBill = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        resultTxt = findViewById(R.id.main_result_txt);
        // Registered here and unregistered in onDestroy, so events reach this activity while it
        // sits stopped behind a capture screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        waitingBill = id == R.id.main_bill_btn;
        if (id == R.id.main_head_btn) {
            startActivity(new Intent(this, CameraActivity.class));
        } else if (id == R.id.main_head_2_btn) {
            // Same camera screen with type "1"; the plain head button sends no type extra.
            startActivity(new Intent(this, CameraActivity.class).putExtra("type", "1"));
        } else if (waitingBill) {
            startActivity(new Intent(this, BillCameraActivity.class)
                    .putExtra("idCardId", lastIdNo).putExtra("oldPicPath", lastBillPath));
        } else {
            // Every other button is treated as an ID-card scan whose type string is the view's
            // tag; a button with a non-String tag would throw ClassCastException.
            startActivityForResult(new Intent(this, CardsCameraActivity.class)
                    .putExtra("type", (String) v.getTag()), REQUEST_SCAN);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTakePic(TakePicEnent event) {
        if (waitingBill) {
            lastBillPath = event.getPicPath();
        }
        resultTxt.setText(event.getPicPath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan that returns no data intent, or a result for another request, leaves the text
        // unchanged.
        if (requestCode != REQUEST_SCAN || data == null) {
            return;
        }
        Bundle bundle = data.getBundleExtra("resultbundle");
        // When the bundle is missing and there is no error extra, getStringExtra returns null and
        // the text view is emptied.
        if (data.hasExtra("error") || bundle == null) {
            resultTxt.setText(data.getStringExtra("error"));
            return;
        }
        ResultBean bean = (ResultBean) bundle.getSerializable("ResultBean");
        // A scan that read no ID number keeps the number from an earlier scan rather than clearing
        // it.
        if (bean.getIdNo() != null) {
            lastIdNo = bean.getIdNo();
        }
        StringBuilder text = new StringBuilder();
        // Missing fields are skipped, so each field that was read gets its own line in this order.
        String[] fields = {bean.getName(), bean.getSex(), bean.getNation(), bean.getBirth(), bean.getAddress(),
                bean.getIdNo(), bean.getIssuingOrganization(), bean.getExpiryDate()};
        for (String field : fields) {
            if (field != null) {
                text.append(field).append('\n');
            }
        }
        resultTxt.setText(text);
    }
}
