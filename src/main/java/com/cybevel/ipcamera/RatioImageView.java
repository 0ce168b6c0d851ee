/*
 * An ImageView whose height is set from its measured width times a ratio, which is read from the
 * ratio XML attribute or set in code.
 */
package com.cybevel.ipcamera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioImageView extends ImageView {

    private float ratio;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        // The default 0 means no ratio, so normal measuring applies.
        ratio = typedArray.getFloat(R.styleable.RatioImageView_ratio, 0);
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // height follows the measured width scaled by the ratio
        if (ratio > 0) {
            // For example, a measured width of 400 with a ratio of 0.75 gives a height of 300. The
            // width from the normal measure pass is kept.
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * ratio));
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        // Schedules a new layout pass so the changed ratio is applied.
        requestLayout();
    }

}
