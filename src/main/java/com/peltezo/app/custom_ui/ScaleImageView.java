package com.peltezo.app.custom_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the ratio of the image size given before
 * binding, so a list item has its final size before the picture arrives.
 */
public class ScaleImageView extends ImageView {

    private int imageWidth;
    private int imageHeight;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageWidth(int w) {
        imageWidth = w;
    }

    public void setImageHeight(int h) {
        imageHeight = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a size the ImageView's own measure is kept.
        if (imageWidth > 0 && imageHeight > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width * imageHeight / imageWidth);
        }
    }
}
