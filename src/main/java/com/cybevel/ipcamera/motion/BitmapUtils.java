/*
 * Builds an RGB_565 Bitmap from an ARGB int array, which MotionDetector uses when the source
 * bitmap cannot be edited.
 */
package com.cybevel.ipcamera.motion;

import android.graphics.Bitmap;

public abstract class BitmapUtils {

    public static Bitmap createBitmap(int[] pixelBuffer, int width, int height) {

        if (pixelBuffer == null) {
            throw new NullPointerException();
        }

        // RGB_565 has no alpha channel and reduces colour depth; pixelBuffer must hold at least
        // width*height values.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixelBuffer, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
