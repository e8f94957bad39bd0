package com.dalbelia.id_guardian.camera;

import android.content.Context;

/**
 * The camera set-up of BillCameraPreview: the same work as CameraSetting, with its own remembered
 * camera.
 */
public class BillCameraSetting extends CameraSetting {
    private static BillCameraSetting instance;

    public static synchronized BillCameraSetting getInstance(Context context) {
        if (instance == null) {
            instance = new BillCameraSetting();
        }
        return instance;
    }
}
