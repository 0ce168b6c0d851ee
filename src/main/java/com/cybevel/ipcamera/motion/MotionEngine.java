/*
 * Detects motion by frame differencing, keeping all state in static fields, so every instance
 * shares one reference frame and one threshold. The first frame of processFrame becomes the
 * reference and reports no motion. Each later frame is compared with the reference, and then an
 * unmarked copy of that frame replaces it, so each frame is compared with the one just before it.
 * compareFrames paints changed pixels red in the caller's array and records the ratio that
 * getMotionRatio returns.
 */
package com.cybevel.ipcamera.motion;

public class MotionEngine {

    static int[] previousFrame;
    private static int threshold = 50;
    private static int minChangedPixels = 0;
    private static int[] referenceFrame = null;
    private static int referenceWidth = 0;
    private static int referenceHeight = 0;
    private static double motionRatio = 0;

    // compares the green channel of every second pixel against the reference frame
    protected static boolean compareFrames(int[] pixelData, int width, int height) {
        if (pixelData == null) {
            throw new NullPointerException();
        }
        if (referenceFrame == null) {
            return false;
        }
        if (pixelData.length != referenceFrame.length) {
            return false;
        }
        if (referenceWidth != width || referenceHeight != height) {
            return false;
        }
        int changedPixels = 0;
        int pos = 0;
        for (int row = 0; row < height; row++) {
            pos = row * width;
            for (int column = 0; column < width; column += 2) {
                // Only bits 8 to 15, the green channel, are compared, and column advances by two,
                // so half the pixels in each row are sampled.
                int previousPixel = (referenceFrame[pos] & 0xff00) >> 8;
                int currentPixel = (pixelData[pos] & 0xff00) >> 8;
                if (previousPixel < 0) {
                    previousPixel = 0;
                }
                if (previousPixel > 255) {
                    previousPixel = 255;
                }
                if (currentPixel < 0) {
                    currentPixel = 0;
                }
                if (currentPixel > 255) {
                    currentPixel = 255;
                }
                if (Math.abs(previousPixel - currentPixel) >= threshold) {
                    changedPixels++;
                    // mark the pixel with red
                    pixelData[pos] = 0xffff0000;
                    // Each hit paints the sampled pixel and its right neighbour opaque red, but
                    // only within the array's bounds.
                    if (pos + 1 < pixelData.length) {
                        pixelData[pos + 1] = 0xffff0000;
                    }
                }
                pos += 2;
            }
        }
        // With minChangedPixels at 0, this floor of 1 makes every completed comparison report
        // motion. When nothing changed, the ratio is 1 divided by the pixel count.
        if (changedPixels <= 0) {
            changedPixels = 1;
        }
        boolean motion = changedPixels > minChangedPixels;
        if (motion) {
            // The ratio divides by all pixels although only half are sampled. Example: 15360 hits
            // on 640x480 (307200 pixels) gives 0.05.
            motionRatio = (double) changedPixels / pixelData.length;
        }
        return motion;
    }

    /**
     * threshold is not reset, so sensitivity survives a reset.
     */
    public static void reset() {
        previousFrame = null;
        referenceFrame = null;
        referenceWidth = 0;
        referenceHeight = 0;
        motionRatio = 0;
        minChangedPixels = 0;
    }

    public double getMotionRatio() {
        return motionRatio;
    }

    /**
     * An instance method, but it sets the static threshold that every engine shares.
     */
    public void setSensitivity(int value) {
        threshold = value;
    }

    public boolean processFrame(int[] pixelData, int width, int height) {
        if (pixelData == null) {
            throw new NullPointerException();
        }
        // The copy is taken before compareFrames paints red marks, so the next reference holds the
        // unmarked frame.
        if (previousFrame == null || previousFrame.length != pixelData.length) {
            previousFrame = pixelData.clone();
        }
        else {
            System.arraycopy(pixelData, 0, previousFrame, 0, pixelData.length);
        }

        if (referenceFrame == null) {
            referenceFrame = pixelData.clone();
            referenceWidth = width;
            referenceHeight = height;
            return false;
        }
        else {
            boolean motionChanged = compareFrames(pixelData, width, height);
            // The swap makes the unmarked copy the new reference, and reuses the old reference
            // array as the buffer for the next copy.
            int[] temp = previousFrame;
            previousFrame = referenceFrame;
            referenceFrame = temp;
            referenceWidth = width;
            referenceHeight = height;
            return motionChanged;
        }
    }
}
