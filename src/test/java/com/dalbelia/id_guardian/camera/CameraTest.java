/*
 * Robolectric tests of the head-photo and bill-photo capture screens. setUp registers a back and a
 * front camera in ShadowCamera. Each capture test opens a camera with show() and pushes one grey
 * NV21 frame with shoot(); ShadowNv21Image encodes that frame as a JPEG, so real files get
 * written. The tests then check where pictures are saved and their sizes, the path shown on the
 * home screen, and the lens across pause, resume and switching. They also cover flash toggling,
 * layout sizes per screen, a failed write, and building nothing until permissions are granted and
 * a settings result with request code 5566 arrives.
 */
package com.dalbelia.id_guardian.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbelia.id_guardian.MainActivity;
import com.dalbelia.id_guardian.R;
import com.yanzhenjie.permission.bridge.RequestManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** J6 head photo and J7 bill photo, with the rules of the capture screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNv21Image.class)
public class CameraTest {

    /**
     * CameraInfo defaults to back-facing, so only the front entry sets facing; the orientations 90
     * and 270 decide how far the saved pictures are turned.
     */
    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
    }

    private static void grant() {
        // Granting camera and storage permissions up front lets each screen build its preview
        // during setup rather than asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Creates the preview's surface, which opens the camera through CameraSetting. */
    private static Camera show(SurfaceView preview) {
        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        // The camera is read by the field name mCamera, so renaming that field breaks this helper;
        // it is null if surfaceCreated opened nothing.
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    /** Clicks the shutter and hands the camera one NV21 frame. */
    private static void shoot(Activity activity, Camera camera) {
        // The shutter is clicked first so the capture waits for the next frame handed to the
        // preview callback.
        activity.findViewById(R.id.camera_bottom_img).performClick();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 needs width × height luma bytes plus half as many interleaved chroma bytes: 640 ×
        // 480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 in every byte is mid-grey luma with neutral chroma.
        Arrays.fill(nv21, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** The width and height of a saved picture. */
    private static String size(File picture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight without loading pixels; a file that
        // cannot be read leaves both unset.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    private static int drawable(ImageView view) {
        // Icons are compared by the resource id the drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void headPhotoIsCroppedRotatedSavedAndSentHome() {
        grant();
        // The home screen is built first so it is subscribed and can show the saved path.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(activity.getString(R.string.check_photo), text(activity, R.id.camera_top_txt));
        // With no type extra, the head screen opens the front lens and starts previewing.
        Camera camera = show(activity.cameraPreview);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        shoot(activity, camera);

        // The head picture goes to a fixed name under the internal files dir; the pause test reads
        // the same path after its own shot.
        File saved = new File(activity.getFilesDir(), "Dalbelia/photos/temp/takePic_head.png");
        assertEquals(saved.getPath(), text(main, R.id.main_result_txt));
        assertTrue(activity.isFinishing());
        // The 640x480 front frame is cropped to 67% x 73% (428x350), then turned by 90 degrees.
        assertEquals("350x428", size(saved));

        // Type "1" switches both the top and bottom labels to their second strings.
        CameraActivity second = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("type", "1")).setup().get();
        assertEquals(second.getString(R.string.check_photo_2), text(second, R.id.camera_top_txt));
        assertEquals(second.getString(R.string.take_photo_2), text(second, R.id.camera_bottom_txt));
    }

    @Test
    public void billPhotoIsSavedForTheIdCardAndReplacesTheOldOne() throws Exception {
        grant();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A temp file plays the previous picture, which a successful capture must delete.
        File old = File.createTempFile("old", ".png");
        BillCameraActivity activity = Robolectric.buildActivity(BillCameraActivity.class, new Intent()
                .putExtra("idCardId", "110101199001011234").putExtra("oldPicPath", old.getPath())).setup().get();
        // The bill screen opens the back lens.
        Camera camera = show(activity.billCameraPreview);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        shoot(activity, camera);

        // Pictures go to a folder named after the ID under the external files dir; the file name
        // is not checked, only that exactly one was written.
        File[] saved = new File(activity.getExternalFilesDir(null), "billPhotos/IdCardId_110101199001011234").listFiles();
        assertEquals(1, saved.length);
        assertEquals(saved[0].getPath(), text(main, R.id.main_result_txt));
        assertFalse(old.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headPreviewKeepsItsLensThroughPauseAndTurnsABackFrameBy270() {
        grant();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Camera front = show(activity.cameraPreview);
        // Pausing must release the camera, and resuming must open a new one; that is why mCamera
        // is read again rather than reusing front.
        activity.cameraPreview.cameraOnPause();
        assertTrue(shadowOf(front).isReleased());
        activity.cameraPreview.cameraOnResume();
        assertFalse(shadowOf(activity.cameraPreview.mCamera).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        // Re-registering the back camera with orientation 270 before the switch makes the next
        // frame come from a lens whose turn differs from the front's.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 270;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        activity.findViewById(R.id.camera_switch_img).performClick();
        shoot(activity, activity.cameraPreview.mCamera);
        // The 428x350 crop is turned by 270 degrees, not by 180.
        assertEquals("350x428", size(new File(activity.getFilesDir(), "Dalbelia/photos/temp/takePic_head.png")));
    }

    @Test
    public void aBillPhotoThatCannotBeWrittenIsNotReportedAsTaken() throws Exception {
        grant();
        BillCameraActivity bill = Robolectric.buildActivity(BillCameraActivity.class,
                new Intent().putExtra("idCardId", "1")).setup().get();
        // A file where the picture folder belongs makes the write fail.
        File folder = new File(bill.getExternalFilesDir(null), "billPhotos/IdCardId_1");
        // Both the parent folder and the blocking file must be created, or the test would not be
        // exercising the failed write.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        shoot(bill, show(bill.billCameraPreview));
        // The screen stays open after a failed save, as it does not report the picture as taken.
        assertFalse(bill.isFinishing());
    }

    @Test
    public void headScreenLayoutFollowsTheScreenRatioBand() {
        grant();
        // {screen, preview height, bottom bar height, shutter size, shutter top margin}
        String[] screens = {"w360dp-h600dp-xxhdpi", "w360dp-h640dp-xxhdpi", "w360dp-h780dp-xxhdpi"};
        // At xxhdpi a dp is 3 px, so each screen is 1080 px wide, and 1440 is 1080 × 4/3 on every
        // screen. -1 is MATCH_PARENT, so on the two taller screens the bottom bar fills its
        // parent, while the 600dp screen gets 225 px.
        int[][] expected = {{1440, 225, 144, 1}, {1440, -1, 211, 7}, {1440, -1, 257, 46}};
        for (int i = 0; i < 3; i++) {
            // Qualifiers apply to activities built after this call, so each loop round builds a
            // fresh screen.
            RuntimeEnvironment.setQualifiers(screens[i]);
            Activity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
            LinearLayout.LayoutParams shutter = (LinearLayout.LayoutParams)
                    activity.findViewById(R.id.camera_bottom_img).getLayoutParams();
            assertEquals(expected[i][0], activity.findViewById(R.id.frame_layout_content).getLayoutParams().height);
            assertEquals(expected[i][1], activity.findViewById(R.id.camera_bottom_linear).getLayoutParams().height);
            assertEquals(expected[i][2], shutter.height);
            assertEquals(expected[i][3], shutter.topMargin);
        }
    }

    @Test
    public void flashTapTogglesIconAndTorchAndSwitchReopensTheOtherCamera() {
        grant();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Camera front = show(activity.cameraPreview);
        ImageView flash = activity.findViewById(R.id.camera_flash_img);
        // The flash starts with the closed icon.
        assertEquals(R.drawable.close_flash, drawable(flash));

        // Switching must release the front camera before opening the back one and restart the
        // preview.
        activity.findViewById(R.id.camera_switch_img).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        Camera back = activity.cameraPreview.mCamera;
        assertTrue(shadowOf(back).isPreviewing());

        // The back camera's parameters must list torch as supported before the tap, or there is no
        // torch mode to pick.
        shadowOf(back.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        // Each tap flips both the icon and the flash mode between torch and off.
        flash.performClick();
        assertEquals(R.drawable.detail_icon_shanguang, drawable(flash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.close_flash, drawable(flash));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
    }

    @Test
    public void withoutPermissionsNoViewIsBuiltUntilTheyAreGranted() throws Exception {
        // An earlier test's request may still wait on its dialog: start from an empty request queue.
        ReflectionHelpers.setStaticField(RequestManager.class, "sManager", null);
        // Without a grant, the screen builds no preview at all.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(activity.cameraPreview);
        Intent request = null;
        // The permission library starts its request asynchronously, so this polls up to 100 times
        // at 20 ms, idling the main looper each time.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("com.yanzhenjie.permission.bridge.BridgeActivity", request.getComponent().getClassName());

        // The bill screen likewise builds nothing while permissions are missing.
        BillCameraActivity bill = Robolectric.buildActivity(BillCameraActivity.class).setup().get();
        assertNull(bill.billCameraPreview);
        // Granted on the settings page, which returns as request 5566.
        grant();
        // The code 5566 result, even canceled with no data, makes each screen check again and
        // build its preview now that permissions are granted.
        activity.onActivityResult(5566, Activity.RESULT_CANCELED, null);
        bill.onActivityResult(5566, Activity.RESULT_CANCELED, null);
        assertTrue(activity.cameraPreview != null && bill.billCameraPreview != null);
    }
}
