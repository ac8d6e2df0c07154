/*
 * Glide bitmap transformation that crops the centre square of a source bitmap, paints it as a
 * filled circle and strokes a coloured ring just inside its edge. The constructor fixes the stroke
 * width and the border paint, the cache key is built from both, and transform hands all drawing to
 * createCircleBitmap.
 */
package com.dortaria.android.library.image.loader.glide.transormations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 圆形的 Transformation
 *
 */
public class GlideCircleTransformation extends BitmapTransformation {

    /**
     * Held as a float, so strokeWidth / 2 below keeps halves: a width of 5 gives 2.5.
     */
    private float strokeWidth;
    /**
     * Border paint in stroke style; its colour also goes into the disk cache key.
     */
    private Paint paint;

    public GlideCircleTransformation(int strokeWidth, int borderColor) {

        this.strokeWidth = strokeWidth;
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }


    /**
     * Writes the stroke width and border color to the digest, so cached results vary with them.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The width is a float, so a width of 4 appears as 4.0 in the key text.
        messageDigest.update((GlideCircleTransformation.class.getName() + ":" + strokeWidth + ":"
                + paint.getColor()).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        // outWidth and outHeight are not used; the output size comes from the source size and the
        // stroke width.
        return createCircleBitmap(pool, toTransform);

    }

    private Bitmap createCircleBitmap(BitmapPool pool, Bitmap toTransform) {

        if (toTransform == null) {
            return null;
        }

        // The side length is the shorter source side minus half the stroke: a 200x100 source with
        // stroke 4 gives 98, cropped from (51, 1) as a 98x98 square.
        float r = Math.min(toTransform.getWidth(), toTransform.getHeight());
        r -= strokeWidth / 2;
        int x = (int) r;
        int y = (int) r;

        Bitmap cropBitmap = Bitmap.createBitmap(toTransform, (toTransform.getWidth() - x) / 2, (toTransform.getHeight() - y) / 2, x, y);

        Bitmap dest = pool.a(x, y, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(cropBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r1 = x / 2f;
        canvas.drawCircle(r1, r1, r1, paint);

        if (this.paint != null) {
            // The radius is pulled in by half the stroke so the centred stroke ends exactly at the
            // fill edge: side 98 and stroke 4 give radius 47, painting the ring from 45 to 49; it
            // is drawn after the fill so it sits on top.
            canvas.drawCircle(r1, r1, r1 - strokeWidth / 2, this.paint);
        }
        return dest;
    }

}
