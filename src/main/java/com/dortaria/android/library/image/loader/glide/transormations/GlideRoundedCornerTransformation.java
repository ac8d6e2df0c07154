/*
 * Glide bitmap transformation that trims half the stroke width from each edge of a source bitmap,
 * paints the result as a rounded rectangle and outlines it with a coloured rounded border. Stroke
 * width, border colour and corner radius are fixed at construction, and all three go into the
 * cache key.
 */
package com.dortaria.android.library.image.loader.glide.transormations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 圆角的 Transformation
 */
public class GlideRoundedCornerTransformation extends BitmapTransformation {
    private Paint paint;
    private int strokeWidth;
    private int cornerRadius;

    public GlideRoundedCornerTransformation(int strokeWidth, int borderColor, int cornerRadius) {
        this.strokeWidth = strokeWidth;
        //圆角
        this.cornerRadius = cornerRadius;

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return createRoundedBitmap(pool, toTransform);
    }

    /**
     * The cache key includes stroke width, border color and corner radius.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("GlideRoundedCornerTransformation:" + strokeWidth + ":" + paint.getColor() + ":" + cornerRadius).getBytes(StandardCharsets.UTF_8));
    }

    private Bitmap createRoundedBitmap(BitmapPool pool, Bitmap toTransform) {

        if (toTransform == null) {
            return null;
        }

        // Worked example: a 100x80 source with stroke 4 gives a 96x76 crop starting at (2, 2), and
        // the output has that same size.
        int srcWidth = toTransform.getWidth() - this.strokeWidth;
        int srcHeight = toTransform.getHeight() - this.strokeWidth;

        // The offset is half the stroke, rounded down for odd widths: stroke 5 gives 2.
        int x1 = (toTransform.getWidth() - srcWidth) / 2;
        int y1 = (toTransform.getHeight() - srcHeight) / 2;

        Bitmap cropBitmap = Bitmap.createBitmap(toTransform, x1, y1, srcWidth, srcHeight);
        Bitmap dest = pool.a(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(cropBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // With the example above, the filled rectangle runs from (2, 2) to (94, 74).
        RectF borderRect = new RectF(x1, y1, srcWidth - x1, srcHeight - y1);
        // The shader maps cropBitmap from the canvas origin, so the rounded rectangle shows the
        // crop's pixels at their own positions, and only inside that rectangle.
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);

        if (this.paint != null) {
            RectF drawableRect = new RectF(0, 0, srcWidth, srcHeight);
            // This rectangle is the whole output, so the stroke is centred on the bitmap edge and
            // only its inner half falls on the canvas; it is drawn after the fill so it covers it.
            canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, this.paint);
        }

        return dest;
    }
}
