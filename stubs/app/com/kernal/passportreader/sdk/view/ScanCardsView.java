// Stand-in for the vendor's ID-card OCR engine (not served), and no served package reads an ID
// card. The real engine reads the card's printed text from the camera frames; this one reads the
// same fields from a QR code in the frame, with zxing: the first line is the side's main id
// ("2" front, "3" back, as CardOcrRecogConfigure is set), then one "name:value" line a field.
package com.kernal.passportreader.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalbelia.id_guardian.camera.CameraSetting;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kernal.passportreader.sdk.CardsCameraActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import kernal.idcard.android.ResultMessage;
import kernal.idcard.camera.CardOcrRecogConfigure;
import kernal.idcard.camera.IScanReturnMessage;

public class ScanCardsView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /** A frame whose mean brightness (0-255) is below this is too dark to read. */
    private static final int DARK = 40;
    private final CardsCameraActivity activity;
    private IScanReturnMessage scan;
    private Camera camera;
    private boolean surfaceReady, lightCheck, paused;

    public ScanCardsView(Context context) {
        super(context);
        activity = (CardsCameraActivity) context;
        getHolder().addCallback(this);
    }

    public void setIScan(IScanReturnMessage scan) {
        this.scan = scan;
    }

    /** Opens the back camera; its preview shows once the surface exists. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        camera = CameraSetting.getInstance(activity).open(Camera.CameraInfo.CAMERA_FACING_BACK, null);
        if (camera == null) {
            scan.openCameraError("无法打开摄像头");
        } else if (surfaceReady) {
            CameraSetting.getInstance(activity).initCameraParamters(camera, getHolder(), activity, this);
        }
    }

    public void stopCamera() {
        CameraSetting.getInstance(activity).closeCamera(camera);
        camera = null;
    }

    public void destroyService() {
        stopCamera();
    }

    public void managerFlashLight(boolean open) {
        if (open) {
            CameraSetting.getInstance(activity).openCameraFlash(camera);
        } else {
            CameraSetting.getInstance(activity).closedCameraFlash(camera);
        }
    }

    /** Turns the light check on: a dark frame then gives hint 101. */
    public void managerSpotDection(boolean check) {
        lightCheck = check;
    }

    /** Reading pauses after each success until this is called. */
    public void starOcr() {
        paused = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            CameraSetting.getInstance(activity).initCameraParamters(camera, holder, activity, this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (paused || scan == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int pixels = size.width * size.height;
        if (lightCheck) {
            long sum = 0;
            for (int i = 0; i < pixels; i++) {
                sum += data[i] & 0xff;
            }
            if (sum / pixels < DARK) {
                activity.mHelperHandler.sendEmptyMessage(101);
                return;
            }
        }
        ResultMessage msg = read(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false));
        if (msg == null) {
            activity.mHelperHandler.sendEmptyMessage(103);
            return;
        }
        String path = activity.getFilesDir() + "/idcard_" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
        } catch (IOException e) {
            scan.scanOCRIdCardError(e.getMessage(), new String[]{path});
            return;
        }
        success(msg, path);
    }

    /** Reads a picture file the same way as a camera frame. */
    public void importPicRecog(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        ResultMessage msg = null;
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            msg = read(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
        }
        if (msg == null) {
            scan.scanOCRIdCardError("未识别到身份证", new String[]{path});
        } else {
            success(msg, path);
        }
    }

    private void success(ResultMessage msg, String path) {
        paused = true;
        scan.scanOCRIdCardSuccess(msg, new String[]{path, path, path});
    }

    /** The fields of the QR code in the picture, or null when there is none or it is the other side. */
    private ResultMessage read(LuminanceSource source) {
        String[] lines;
        try {
            lines = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText().split("\n");
        } catch (ReaderException e) {
            return null;
        }
        if (!lines[0].equals(String.valueOf(CardOcrRecogConfigure.getInstance().getnMainId()))) {
            return null;
        }
        String[] names = new String[lines.length - 1];
        String[] values = new String[lines.length - 1];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            names[i - 1] = colon < 0 ? lines[i] : lines[i].substring(0, colon);
            values[i - 1] = colon < 0 ? "" : lines[i].substring(colon + 1);
        }
        return new ResultMessage(names, values);
    }
}
