// Stand-in for SimpleCropView's CropImageView (com.isseiaoki.simplecropview): shows an image loaded
// from a uri with the crop frame (the largest centred area of the set ratio, or the whole image in
// FREE mode) over it; a crop cuts that frame out, scales it into the output size and saves it
// compressed to a uri.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The frame sits fixed at the centre of the image and cannot be moved, because this view has no
 * touch handling, unlike SimpleCropView, where the user drags and resizes it; startLoad and
 * startCrop also do all their work and make their callbacks on the calling thread before they
 * return, where the library works in the background.
 */
public class CropImageView extends ImageView {

    public enum CropMode { FREE, CUSTOM }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CropMode cropMode = CropMode.FREE;
    private int ratioX = 1;
    private int ratioY = 1;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;
    private int outputMaxWidth;
    private int outputMaxHeight;
    private Bitmap source;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode == null ? CropMode.FREE : mode;
        invalidate();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    public void setCompressQuality(int quality) {
        compressQuality = quality;
    }

    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        outputMaxWidth = maxWidth;
        outputMaxHeight = maxHeight;
    }

    public void startLoad(Uri sourceUri, LoadCallback callback) {
        try (InputStream in = getContext().getContentResolver().openInputStream(sourceUri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalStateException("cannot decode " + sourceUri);
            source = bitmap;
            setImageBitmap(bitmap);
            if (callback != null) callback.onSuccess();
        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        }
    }

    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        Bitmap cropped;
        try {
            if (source == null) throw new IllegalStateException("no image loaded");
            Rect frame = frame(source.getWidth(), source.getHeight());
            cropped = Bitmap.createBitmap(source, frame.left, frame.top, frame.width(), frame.height());
            float scale = 1f;
            if (outputMaxWidth > 0 && outputMaxHeight > 0) {
                scale = Math.min(1f, Math.min((float) outputMaxWidth / cropped.getWidth(), (float) outputMaxHeight / cropped.getHeight()));
            }
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                        Math.max(1, Math.round(cropped.getHeight() * scale)), true);
            }
        } catch (Exception e) {
            if (cropCallback != null) cropCallback.onError(e);
            return;
        }
        if (cropCallback != null) cropCallback.onSuccess(cropped);
        try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
            if (out == null || !cropped.compress(compressFormat, compressQuality, out)) {
                throw new IllegalStateException("cannot write " + saveUri);
            }
        } catch (Exception e) {
            if (saveCallback != null) saveCallback.onError(e);
            return;
        }
        if (saveCallback != null) saveCallback.onSuccess(saveUri);
    }

    /** The crop frame within an image of the given size. */
    private Rect frame(int width, int height) {
        if (cropMode == CropMode.FREE || ratioX <= 0 || ratioY <= 0) return new Rect(0, 0, width, height);
        int frameWidth = Math.min(width, (int) ((long) height * ratioX / ratioY));
        int frameHeight = Math.min(height, (int) ((long) frameWidth * ratioY / ratioX));
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + Math.max(1, frameWidth), top + Math.max(1, frameHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF frame = new RectF(frame(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        getImageMatrix().mapRect(image);
        getImageMatrix().mapRect(frame);
        image.offset(getPaddingLeft(), getPaddingTop());
        frame.offset(getPaddingLeft(), getPaddingTop());
        // dim the image outside the frame, then outline the frame
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, frame.top, paint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint);
        // Only this outline is drawn, with no corner handles or guide lines, which SimpleCropView
        // shows on its frame.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(frame, paint);
    }
}
