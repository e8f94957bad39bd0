/*
 * Robolectric tests of CardsCameraActivity, whose type extra picks both sides ("0"), front only
 * ("1") or back only ("2"). frame() opens the scan view's camera and feeds one NV21 frame with a
 * QR code drawn into its luma plane; the scanner reads that code as card text, and FRONT and BACK
 * hold the text for the two sides. A finished scan returns RESULT_OK with a ResultBean in the
 * "resultbundle" bundle, checked by result(). The tests cover side order, recreation, a grant from
 * the settings screen, dark frames, a short front and picked pictures.
 */
package com.kernal.passportreader.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.dalbelia.id_guardian.camera.ShadowNv21Image;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.kernal.passportreader.sdk.model.ResultBean;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import kernal.idcard.camera.CardOcrRecogConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** J8: the ID-card scan screen reading QR "cards" through the OCR stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNv21Image.class)
public class CardScanTest {
    /**
     * Each text is a number line followed by one field per line; FRONT has 8 lines, and after a
     * front is read the config's main id becomes 3, the number that heads BACK.
     */
    static final String FRONT = "2\n姓名:张三\n性别:男\n民族:汉\n出生:1990-01-01\n住址:北京市东城区\n公民身份号码:110101199001011234\n复印件:否";
    static final String BACK = "3\n签发机关:北京市公安局\n有效期限:2010.01.01-2030.01.01\n签发日期:2010.01.01\n失效日期:2030.01.01\n复印件:否";

    @Before
    public void setUp() {
        // A default CameraInfo is a back camera with orientation 0.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static BitMatrix qr(String text) throws Exception {
        // The code is 300×300 modules, with UTF-8 set so the non-ASCII text survives.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** Creates the scan view's surface and hands its camera one NV21 frame: white, the QR of text if any. */
    private static void frame(CardsCameraActivity activity, String text, int luma) throws Exception {
        activity.scanICamera.surfaceCreated(activity.scanICamera.getHolder());
        Camera camera = ReflectionHelpers.getField(activity.scanICamera, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Only the luma plane gets the brightness; chroma stays at a neutral 128.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) luma);
        if (text != null) {
            BitMatrix matrix = qr(text);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // The code is drawn at x 170 and y 90 with dark modules at 16, so the preview
                    // must be at least 470 × 390.
                    nv21[(y + 90) * size.width + x + 170] = (byte) (matrix.get(x, y) ? 16 : luma);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        // Two seconds of main-looper time let the posted recognition, hint and result steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static ActivityController<CardsCameraActivity> scan(String type) {
        // setup runs the screen through create, start and resume, so it builds its scan view when
        // permissions are granted.
        return Robolectric.buildActivity(CardsCameraActivity.class, new Intent().putExtra("type", type)).setup();
    }

    private static ResultBean result(Activity activity) {
        // A finished scan must both set RESULT_OK and finish.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return (ResultBean) shadowOf(activity).getResultIntent().getBundleExtra("resultbundle").getSerializable("ResultBean");
    }

    private static void assertFrontRead(ResultBean bean) {
        assertEquals(Arrays.asList("张三", "男", "汉", "1990-01-01", "北京市东城区", "110101199001011234"), Arrays.asList(
                bean.getName(), bean.getSex(), bean.getNation(), bean.getBirth(), bean.getAddress(), bean.getIdNo()));
    }

    @Test
    public void bothSidesAreReadFrontThenBack() throws Exception {
        CardsCameraActivity activity = scan("0").get();
        frame(activity, FRONT, 235);
        assertFrontRead(activity.bean);
        // After the front, the outline switches to the back image with no flip left on it.
        assertEquals(R.drawable.outline_back,
                shadowOf(activity.outline.getDrawable()).getCreatedFromResId());
        assertEquals(0f, activity.outline.getRotationY(), 0f);
        assertEquals(3, CardOcrRecogConfigure.getInstance().getnMainId());

        // Showing the front again neither finishes nor reads it twice; the bottom hint changes to
        // the text checked next.
        frame(activity, FRONT, 235);
        assertEquals("请置入身份证反面", activity.bottomHintText.getText().toString());
        assertFalse(activity.isFinishing());

        frame(activity, BACK, 235);
        ResultBean bean = result(activity);
        assertFrontRead(bean);
        assertEquals("北京市公安局", bean.getIssuingOrganization());
        assertEquals("2010.01.01-2030.01.01", bean.getExpiryDate());
    }

    @Test
    public void permissionsGrantedOnTheSettingsScreenBuildTheScanView() throws Exception {
        // With the camera denied, no scan view is built.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CardsCameraActivity activity = scan("1").get();
        assertNull(activity.scanICamera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The code 5566 result with the camera now granted builds the view asynchronously, so the
        // loop waits up to 2 s for it.
        activity.onActivityResult(5566, Activity.RESULT_CANCELED, null);
        for (int i = 0; i < 100 && activity.scanICamera == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        frame(activity, FRONT, 235);
        assertFrontRead(result(activity));
    }

    @Test
    public void oneSidedScansEndAfterOneSide() throws Exception {
        CardsCameraActivity front = scan("1").get();
        frame(front, FRONT, 235);
        ResultBean bean = result(front);
        assertFrontRead(bean);
        // A front-only scan returns no back fields, and a back-only scan returns no name.
        assertNull(bean.getIssuingOrganization());

        CardsCameraActivity back = scan("2").get();
        frame(back, BACK, 235);
        bean = result(back);
        assertEquals("北京市公安局", bean.getIssuingOrganization());
        assertNull(bean.getName());
    }

    @Test
    public void aFrontWithSixFieldsLeavesTheFrontUnsetAndTheScanGoesOn() throws Exception {
        CardsCameraActivity activity = scan("0").get();
        // Dropping the last line leaves 7 lines, the number plus six fields; the front stays unset
        // and the screen stays open, yet the main id still reads 3.
        frame(activity, FRONT.substring(0, FRONT.lastIndexOf('\n')), 235);
        assertNull(activity.bean.getName());
        assertEquals(3, CardOcrRecogConfigure.getInstance().getnMainId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecreatedTwoSidedScanResumesOnTheBackWithTheFrontKept() throws Exception {
        ActivityController<CardsCameraActivity> controller = scan("0");
        frame(controller.get(), FRONT, 235);
        // The front already read survives the recreation, and the new screen resumes on the back
        // outline.
        CardsCameraActivity activity = controller.recreate().get();
        assertEquals(R.drawable.outline_back, shadowOf(activity.outline.getDrawable()).getCreatedFromResId());
        frame(activity, BACK, 235);
        ResultBean bean = result(activity);
        assertFrontRead(bean);
        assertEquals("北京市公安局", bean.getIssuingOrganization());
    }

    @Test
    public void aDarkFrameAsksForLight() throws Exception {
        CardsCameraActivity activity = scan("1").get();
        // A frame at luma 10 with no code shows the light hint and keeps scanning.
        frame(activity, null, 10);
        assertEquals("请保证光线充足", activity.bottomHintText.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPickedPictureIsRecognisedAndAnUnreadableOneIsAnError() throws Exception {
        CardsCameraActivity activity = scan("1").get();
        activity.findViewById(R.id.import_pic_txt).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The import button starts ACTION_PICK with request code 9.
        assertEquals(9, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        BufferedImage image = new BufferedImage(340, 340, BufferedImage.TYPE_INT_RGB);
        File picture = File.createTempFile("card", ".png");
        ImageIO.write(image, "png", picture);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // An all-black 340×340 picture sets a result with an "error" extra without finishing, so
        // the user can try again.
        assertEquals("未识别到身份证", shadowOf(activity).getResultIntent().getStringExtra("error"));
        assertFalse(activity.isFinishing());

        BitMatrix matrix = qr(FRONT);
        for (int y = 0; y < 340; y++) {
            for (int x = 0; x < 340; x++) {
                // The 300×300 code is placed with a 20 px white margin inside the 340×340 picture,
                // pixels 20 to 319.
                boolean dark = x >= 20 && y >= 20 && x < 320 && y < 320 && matrix.get(x - 20, y - 20);
                image.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", picture);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertFrontRead(result(activity));
    }
}
