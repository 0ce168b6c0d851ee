/*
 * A static facade over a single shared MotionEngine, which whichever method runs first creates.
 * detectMotion copies a frame's pixels into a reused buffer and lets the engine mark changed
 * pixels red. When motion is found, it returns those marks on the same bitmap if that bitmap is
 * mutable, or on a new copy otherwise. reset clears the buffer and the engine's frames, but not
 * the engine instance or its threshold.
 */
package com.cybevel.ipcamera.motion;

import android.graphics.Bitmap;

import com.cybevel.ipcamera.DebugLog;

public class MotionDetector {

    static int[] pixelBuffer;
    static MotionEngine engine;

    public static double getMotionRatio() {
        if (engine == null) {
            engine = new MotionEngine();
        }
        return engine.getMotionRatio();
    }

    public static Bitmap detectMotion(Bitmap bitmap, int width, int height) {
        // The buffer is reallocated only when the frame size changes, so frames of equal size
        // reuse one array.
        if (pixelBuffer == null || pixelBuffer.length != width * height) {
            pixelBuffer = new int[width * height];
        }
        bitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
        if (engine == null) {
            engine = new MotionEngine();
        }
        if (engine.processFrame(pixelBuffer, width, height)) {
            if (bitmap.isMutable()) {
                bitmap.setPixels(pixelBuffer, 0, width, 0, 0, width, height);
                return bitmap;
            } else {
                return BitmapUtils.createBitmap(pixelBuffer, width, height);
            }
        }
        return bitmap;
    }

    public static void setSensitivity(int percentage) {
        if (engine == null) {
            engine = new MotionEngine();
        }
        // Example: 100% gives 0, 50% gives 60 and 0% gives 120. A lower threshold counts smaller
        // green-channel changes, so at 100% every sampled pixel counts as changed.
        int val = 120 - percentage * 120 / 100;
        DebugLog.log("sensitivity: " + val);
        engine.setSensitivity(val);
    }

    public static void reset() {
        pixelBuffer = null;
        MotionEngine.reset();
    }
}
