package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Scales the image to fill the target and crops the overflow at the bottom (and evenly at the
 * sides), so the top of the image, where faces and headlines usually are, stays visible. Devices
 * that cannot display large images get RGB_565 bitmaps.
 */
public class TopCrop extends BitmapTransformation {

    private final boolean canDisplayLargeImages;

    public TopCrop(Context context, boolean canDisplayLargeImages) {
        super(context);
        this.canDisplayLargeImages = canDisplayLargeImages;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }
        Bitmap.Config config = canDisplayLargeImages ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        float scale;
        float dx = 0;
        if (toTransform.getWidth() * outHeight > outWidth * toTransform.getHeight()) {
            scale = (float) outHeight / (float) toTransform.getHeight();
            dx = (outWidth - toTransform.getWidth() * scale) * 0.5f;
        } else {
            scale = (float) outWidth / (float) toTransform.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (dx + 0.5f), 0);

        Bitmap result = pool.get(outWidth, outHeight, config);
        if (result == null) {
            result = Bitmap.createBitmap(outWidth, outHeight, config);
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "TopCrop.com.elnovik" + (canDisplayLargeImages ? ".large" : ".small");
    }
}
