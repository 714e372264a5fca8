package com.peltezo.app.Network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageCompress {

    /**
     * Decodes the image file subsampled by a power of two, then scales it down to fit inside
     * maxWidth x maxHeight with its aspect ratio kept. A smaller image keeps its size.
     */
    public static Bitmap getCompressedImg(String filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // The largest sample size that still leaves the image at least as big as its final size.
        float scale = Math.min(1f, Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight));
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= options.outWidth * scale
                && options.outHeight / (inSampleSize * 2) >= options.outHeight * scale) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        float fit = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (fit >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * fit));
        int height = Math.max(1, Math.round(bitmap.getHeight() * fit));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
