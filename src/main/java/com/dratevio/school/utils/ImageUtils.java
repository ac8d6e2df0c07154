package com.dratevio.school.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves bitmaps to files. Java, so Kotlin callers may treat the result as nullable or not.
 */
public class ImageUtils {

    /** Saves as JPEG; the file, or null when bitmap is null or the write fails. */
    public static File saveImage(Bitmap bitmap, String path, int quality) {
        return save(bitmap, path, quality, Bitmap.CompressFormat.JPEG);
    }

    /** Saves as PNG (quality is ignored by PNG); the file, or null as for saveImage. */
    public static File saveImagePNG(Bitmap bitmap, String path, int quality) {
        return save(bitmap, path, quality, Bitmap.CompressFormat.PNG);
    }

    private static File save(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
