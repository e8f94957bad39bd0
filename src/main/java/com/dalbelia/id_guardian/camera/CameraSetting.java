package com.dalbelia.id_guardian.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens, sets up and releases the camera behind a capture preview. It remembers the camera it
 * opened last, whose facing and mounting angle give the picture rotation.
 */
public class CameraSetting {
    private static CameraSetting instance;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    CameraSetting() {
    }

    public static synchronized CameraSetting getInstance(Context context) {
        if (instance == null) {
            instance = new CameraSetting();
        }
        return instance;
    }

    /**
     * Releases the camera passed, if any, and opens cameraId. Returns null when it can't be opened.
     */
    public Camera open(int cameraId, Camera camera) {
        if (camera != null) {
            camera.release();
        }
        try {
            Camera.getCameraInfo(cameraId, cameraInfo);
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("CameraSetting", "could not open camera " + cameraId, e);
            return null;
        }
    }

    /**
     * The largest supported preview up to 1920 wide, continuous focus where supported, the
     * preview on the holder turned for the activity's display, frames to the callback.
     */
    public void initCameraParamters(Camera camera, SurfaceHolder holder, Activity activity,
                                    Camera.PreviewCallback previewCallback) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= 1920 && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("CameraSetting", "could not show the preview", e);
        }
        camera.setDisplayOrientation(setCameraDisplayOrientation(
                activity.getWindowManager().getDefaultDisplay().getRotation()));
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that turns the last opened camera's image upright
     * for a display rotated by screenRotation (Surface.ROTATION_*); the front camera is mirrored.
     */
    public int setCameraDisplayOrientation(int screenRotation) {
        int degrees = screenRotation * 90;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    public void stopPreview(Camera camera) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void closeCamera(Camera camera) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    public void autoFocus(Camera camera) {
        if (camera != null) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                Log.e("CameraSetting", "autofocus failed", e);
            }
        }
    }

    public void openCameraFlash(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closedCameraFlash(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(Camera camera, String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
