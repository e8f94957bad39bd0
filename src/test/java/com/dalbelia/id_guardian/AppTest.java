/*
 * Robolectric tests of the app's entry flow: the application object and its shared context, the
 * splash screen's delayed routing by an "isFirst" flag in the "installSp" preferences, the guide
 * button that clears that flag, and the home screen's buttons and results. Every check reads
 * starts in order from an activity's shadow queue. Results come back into the home screen in two
 * ways: as TakePicEnent posts on the default EventBus, and as activity results from the card
 * scanner.
 */
package com.dalbelia.id_guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.dalbelia.id_guardian.app.MyApplication;
import com.dalbelia.id_guardian.camera.BillCameraActivity;
import com.dalbelia.id_guardian.camera.CameraActivity;
import com.dalbelia.id_guardian.event.TakePicEnent;
import com.dalbelia.id_guardian.utils.MyBannerService;
import com.kernal.passportreader.sdk.CardsCameraActivity;
import com.kernal.passportreader.sdk.model.ResultBean;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J1 app start, J2 launch routing, J4 first-run guide, J5 home. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Takes the oldest intent the activity started off its shadow's queue and checks its target
     * class, so successive calls walk through the starts in order; the intent is returned so its
     * extras can be checked.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Launches the splash, which routes only after its 2000 ms wait, without holding onCreate. */
    private static Activity splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing may be started during setup, because routing waits for the delayed step.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The main looper runs delayed work only when advanced, so a route posted with a delay
        // longer than 2000 ms would leave the queue empty for started().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return splash;
    }

    @Test
    public void applicationStartsAndKeepsItsContext() {
        Context app = RuntimeEnvironment.getApplication();
        // The runner builds the application class named in the manifest, and its saved context
        // must be that exact application context object.
        assertTrue(app instanceof MyApplication);
        assertSame(app.getApplicationContext(), MyApplication.getAppContext());
    }

    @Test
    public void splashStartsTheBannerServiceAndRoutesByTheFirstRunFlag() {
        // With nothing stored under isFirst, the splash takes the first-run path to the guide and
        // finishes itself.
        Activity splash = splash();
        assertEquals(MyBannerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        started(splash, GuideActivity.class);
        assertTrue(splash.isFinishing());

        // commit writes synchronously, so the next splash already reads false and goes home.
        RuntimeEnvironment.getApplication().getSharedPreferences("installSp", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        started(splash(), MainActivity.class);
    }

    @Test
    public void guideButtonEndsTheFirstRun() {
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.guide_start_btn).performClick();
        started(guide, MainActivity.class);
        assertTrue(guide.isFinishing());
        // Reading with a default of true proves the click stored false rather than leaving the key
        // absent.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("installSp", Context.MODE_PRIVATE)
                .getBoolean("isFirst", true));
        started(splash(), MainActivity.class);
    }

    @Test
    public void homeOpensEveryScreenAndShowsTheirResults() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        TextView result = main.findViewById(R.id.main_result_txt);

        main.findViewById(R.id.main_head_btn).performClick();
        // The first head button sends no type extra; the second sends "1".
        assertNull(started(main, CameraActivity.class).getStringExtra("type"));
        main.findViewById(R.id.main_head_2_btn).performClick();
        assertEquals("1", started(main, CameraActivity.class).getStringExtra("type"));
        // The posted path shows up as the result text before the next line, so the home screen
        // must already be subscribed once setup ends.
        EventBus.getDefault().post(new TakePicEnent("/head.png"));
        assertEquals("/head.png", result.getText().toString());

        int[] cardButtons = {R.id.main_card_btn, R.id.main_card_front_btn, R.id.main_card_back_btn};
        // Each card button starts the scanner for a result, with its index as the type: "0", "1"
        // and "2", which CardScanTest runs as both sides, front only and back only.
        for (int i = 0; i < 3; i++) {
            main.findViewById(cardButtons[i]).performClick();
            ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
            assertEquals(CardsCameraActivity.class.getName(), scan.intent.getComponent().getClassName());
            assertEquals(String.valueOf(i), scan.intent.getStringExtra("type"));
        }

        main.findViewById(R.id.main_bill_btn).performClick();
        Intent bill = started(main, BillCameraActivity.class);
        // Before any scan or photo, the bill screen gets neither an ID nor an old picture.
        assertNull(bill.getStringExtra("idCardId"));
        assertNull(bill.getStringExtra("oldPicPath"));

        ResultBean bean = new ResultBean();
        bean.setName("张三");
        bean.setIdNo("110101199001011234");
        Bundle bundle = new Bundle();
        bundle.putSerializable("ResultBean", bean);
        // A scan result carries a Serializable ResultBean under "ResultBean" inside the
        // "resultbundle" bundle; the home screen lists the name and ID number, each ended by a
        // newline.
        shadow.receiveResult(new Intent(main, CardsCameraActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("resultbundle", bundle));
        assertEquals("张三\n110101199001011234\n", result.getText().toString());

        main.findViewById(R.id.main_bill_btn).performClick();
        // The ID number from the last successful scan goes with the next bill start.
        assertEquals("110101199001011234", started(main, BillCameraActivity.class).getStringExtra("idCardId"));
        // The last posted picture path is handed to the following bill start as oldPicPath.
        EventBus.getDefault().post(new TakePicEnent("/bill.png"));
        main.findViewById(R.id.main_bill_btn).performClick();
        assertEquals("/bill.png", started(main, BillCameraActivity.class).getStringExtra("oldPicPath"));

        // A result holding only an "error" extra replaces the result text with that message.
        shadow.receiveResult(new Intent(main, CardsCameraActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("error", "未识别"));
        assertEquals("未识别", result.getText().toString());
    }
}
