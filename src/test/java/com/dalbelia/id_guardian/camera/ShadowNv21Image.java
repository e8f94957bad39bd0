/*
 * Shadows YuvImage.compressToJpeg for Robolectric. It reads the real object's NV21 bytes, converts
 * each pixel inside the requested rectangle from YUV to RGB, and writes the result with ImageIO as
 * a JPEG; the quality argument is not used.
 */
package com.dalbelia.id_guardian.camera;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Robolectric has no JPEG encoder for YuvImage: this one turns the NV21 frame into a real JPEG. */
@Implements(YuvImage.class)
public class ShadowNv21Image {
    /**
     * Robolectric injects the YuvImage being shadowed, whose data, width and height describe the
     * frame.
     */
    @RealObject
    private YuvImage real;

    private static int clamp(double value) {
        // The cast truncates before clamping: 300.7 gives 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int width = real.getWidth();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = yuv[y * width + x] & 0xff;
                // NV21 stores one V,U pair per 2×2 block after the width × height luma plane; x &
                // ~1 rounds x down to even, so pixel (5,3) of a 640×480 frame reads its pair at
                // 307200 + 640 + 4 = 307844.
                int chroma = width * real.getHeight() + (y / 2) * width + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                // With neutral chroma (v = u = 0), each channel equals the luma, so the grey test
                // frames stay grey.
                image.setRGB(x - rect.left, y - rect.top, clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
            }
        }
        try {
            // ImageIO returns false when no JPEG writer is found, and an IOException is reported
            // as false too.
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }
}
