package com.peltezo.app.custom_ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peltezo.app.R;

/**
 * An arrow ImageView drawn rotated around its centre. The start angle comes from the XML
 * attribute angle.
 */
public class UponRotateImageView extends ImageView {

    private int mAngle;

    public UponRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateImageView);
        mAngle = a.getInt(R.styleable.RotateImageView_angle, 0);
        a.recycle();
    }

    /**
     * Turns the arrow by the given degrees from where it points now. Callers follow it with
     * invalidate().
     */
    public void setAngle(int degrees) {
        mAngle = (mAngle + degrees) % 360;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mAngle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
