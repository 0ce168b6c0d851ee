/*
 * Turns one- and two-finger gestures on a view into a transformation matrix: one finger drags, and
 * two fingers rotate and scale around their midpoint. Each gesture starts from a snapshot in
 * savedMatrix. Every move rebuilds matrix from that snapshot plus the total change since the
 * gesture began, so errors don't accumulate. The matrix goes to transformListener after each
 * handled event and to endListener when a finger lifts. Touches are ignored until
 * setEnabled(true).
 */
package com.cybevel.ipcamera;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class MatrixTouchListener implements View.OnTouchListener {
    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    // The 3 states (events) which the user is trying to perform
    int mode = NONE;

    // these PointF objects are used to record the point(s) the user is
    // touching
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1f;

    private OnTransformEndListener endListener;
    private OnTransformListener transformListener;
    boolean enabled = false;
    
    /**
     * Angle in radians, from atan2, of the line from the second pointer to the first. Rotation
     * uses the difference between two such angles.
     */
    private double calculateAngle(MotionEvent event) {
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        double radians = Math.atan2(deltaY, deltaX);
        return radians;
    }

    /**
     * Clamps the requested factor so the total scale stays between 1x and 4x. The matrix's own
     * scale is the length of its first column, which ignores rotation. Example: with the saved
     * matrix at 2x, factors are limited to 0.5 through 2, so a requested 3 becomes 2 and the
     * result is 4x.
     */
    private float calculateScale(Matrix mtx, float curScale) {
        float[] m = new float[9];
        mtx.getValues(m);
        float scaleX = m[Matrix.MSCALE_X];
        float skewY = m[Matrix.MSKEW_Y];
        // current scale of the matrix, independent of its rotation
        float origScale = (float) Math.sqrt(skewY * skewY + scaleX * scaleX);
        // keep the resulting scale between 1x and 4x
        return Math.max(1.0f / origScale, Math.min(4.0f / origScale, curScale));
    }

    private void calculateMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float calculateSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    double startAngle;
    public void setOnTransformEndListener(OnTransformEndListener listener) {
        endListener = listener;

    }

    public void setOnTransformListener(OnTransformListener listener) {
        transformListener = listener;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false while disabled leaves the touch to the view.
        if(!enabled) return false;
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            startPoint.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_UP:
        // Lifting any finger ends the gesture even if others stay down. A remaining finger will
        // not drag until a new ACTION_DOWN.
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            if (endListener != null)
                endListener.onTransformEnd(matrix);

            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = calculateSpacing(event);
            startAngle = calculateAngle(event);
            
            // Fingers closer than 10 pixels leave the mode unchanged. This also keeps oldDist,
            // which later divides newDist, away from zero.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                calculateMidPoint(midPoint, event);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_OUTSIDE:
            break;
        case MotionEvent.ACTION_MOVE:

            if (mode == DRAG) {
                // Rebuilding from savedMatrix makes the translation the total offset from the
                // touch-down point rather than an increment.
                matrix.set(savedMatrix);
                matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
            } else if (mode == ZOOM) {
                float newDist = calculateSpacing(event);
                double newAngle = calculateAngle(event);
                if (newDist > 10f) {
                    matrix.set(savedMatrix);
                    float scale = newDist / oldDist;
                    scale = calculateScale(matrix, scale);

                    // Rotation is applied before scaling, both about the midpoint recorded when
                    // the second finger went down.
                    matrix.postRotate((float) Math.toDegrees(newAngle - startAngle), midPoint.x, midPoint.y);
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                }

            }
            break;
        case MotionEvent.ACTION_CANCEL:
            break;
        }

        // Fires for every enabled event, including down and up, not only moves.
        if (transformListener != null)
            transformListener.onTransform(matrix);

        return true; // indicate event was handled
    }

    public interface OnTransformEndListener {
        void onTransformEnd(Matrix matrix);
    }

    public interface OnTransformListener {
        void onTransform(Matrix matrix);
    }
}
