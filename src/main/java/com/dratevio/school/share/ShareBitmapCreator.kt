/*
 * Builds a shareable card image and saves it to a file. createBitmapAsync loads an avatar over
 * HTTP, or a bundled default avatar by gender, inside an Rx Observable. It then calls
 * createBitmap, which draws the avatar, the name, an optional gender icon, a QR code made by
 * createQRCodeBitmap and a note onto a white 640x800 canvas. The card is saved to the gallery or
 * the cache, and the callback gets either the file path or the error. createQRCodeBitmap and
 * getRoundedCornerBitmap are public, and addLogo places a scaled logo in the middle of the QR
 * code.
 */
package com.dratevio.school.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.common.utils.ThreadChecker
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.ImageSaveUtils
import io.reactivex.Observable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import timber.log.Timber

object ShareBitmapCreator {
    private const val TAG = "ShareBitmapCreator"
    /**
     * The card size in pixels is WIDTH by HEIGHT; every position below is measured from its
     * top-left corner.
     */
    private const val WIDTH = 640
    private const val HEIGHT = 800
    /**
     * This is the left and top margin of the avatar and the spacing unit used in the name width
     * calculation.
     */
    private const val PADDING = 32f
    private const val AVATAR_SIZE = 96
    /**
     * The same corner radius rounds both the avatar and the QR logo.
     */
    const val AVATAR_ROUND_CORNER = 16f
    private const val GENDER_SIZE = 32
    /**
     * The QR code is drawn at x = 20, so 600 px spans 20..620 of the 640 px width, and it runs
     * vertically from y = 148 to 748.
     */
    private const val CODE_SIZE = 600

    /**
     * The callback is invoked exactly once: with the saved path and null on success, or with null
     * and the throwable when loading, drawing or saving fails.
     */
    fun createBitmapAsync(
        lifecycle: Any, type: Char, name: CharSequence, avatarUrl: String,
        gender: String, content: String, note: String,
        saveGallery: Boolean = false,
        callback: (path: String?, throwable: Throwable?) -> Unit
    ) {
        // createBitmap asserts it is off the main thread, so this create block, including the
        // blocking HTTP read, must run on a background scheduler.
        val context: Context = ContextHolder.getContext()
        Observable
            .create<String> { emitter ->
                //加载头像
                var connection: HttpURLConnection? = null
                // Any failure building the URL or reading the avatar stream falls back to a bundled
                // default avatar: the girl image for gender "2", the boy image otherwise.
                val avatar = try {
                    val url = URL(avatarUrl)
                    connection = url.openConnection() as HttpURLConnection
                    // The connection only reads the image; nothing is written to it.
                    connection.doOutput = false
                    // decodeStream returns null for data that is not an image, and the throw turns
                    // that case into the default-avatar fallback as well.
                    BitmapFactory.decodeStream(connection.inputStream)
                        ?: throw IOException("avatar decode failed")
                } catch (e: Exception) {
                    when (gender) {
                        "2" -> BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.icon_avatar_default_girl
                        )
                        else -> BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.icon_avatar_default_boy
                        )
                    }
                } finally {
                    // Runs on both success and fallback; connection stays null if building the URL
                    // failed before it was opened.
                    connection?.disconnect()
                }
                //加载二维码logo
                val logo = BitmapFactory.decodeResource(context.resources, R.mipmap.icon_qr_code_logo)
                // A null here means drawing failed, or the content was empty and produced no QR
                // code; it becomes an error on the stream.
                val bitmap = createBitmap(type, name, avatar, gender, note, content, logo)
                if (bitmap != null) {
                    // The file name uses the current time in milliseconds, so two saves in the
                    // same millisecond would use the same name.
                    val path = if (saveGallery) {
                        ImageSaveUtils.saveBitmap(context, bitmap, "img_${System.currentTimeMillis()}.jpg")
                    } else {
                        ImageSaveUtils.saveCacheBitmap(context, bitmap, "img_${System.currentTimeMillis()}.jpg")
                    }
                    // The save helpers return null when writing fails, which is reported as an
                    // error rather than as an empty path.
                    if (path != null) {
                        emitter.onNext(path)
                        emitter.onComplete()
                    } else {
                        emitter.onError(Exception("保存分享图片失败"))
                    }
                } else {
                    emitter.onError(Exception("生成分享图片失败"))
                }

            }
            .compose(RxHelper.compose(lifecycle))
            .subscribe({
                // On success the path is passed with a null error.
                callback.invoke(it, null)
            }, {
                // Errors are logged before being passed on, so a caller that ignores the throwable
                // still leaves a log trace.
                Timber.tag(TAG).e(it)
                callback.invoke(null, it)
            })

    }

    /**
     * Draws the card on a background thread and returns null when the QR code cannot be made or
     * any drawing step throws.
     */
    private fun createBitmap(
        type: Char, name: CharSequence, avatar: Bitmap,
        gender: CharSequence, note: String, content: String,
        logo: Bitmap?
    ): Bitmap? {
        // Blocking decoding and drawing are kept off the main thread by this assertion.
        ThreadChecker.assertNotOnMainThread()
        try {
            // With empty content or an encoding failure there is no QR code, and then no card is
            // drawn at all.
            val code = createQRCodeBitmap(
                content,
                CODE_SIZE,
                CODE_SIZE,
                if (logo == null) null else getRoundedCornerBitmap(logo, AVATAR_ROUND_CORNER)
            ) ?: return null
            val result = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.isDither = true
            //background
            canvas.drawColor(Color.WHITE)
            //avatar
            val scaledAvatar = Bitmap.createScaledBitmap(avatar, AVATAR_SIZE, AVATAR_SIZE, false)
            // The avatar is first scaled to 96x96 without filtering, so the rounded copy is always
            // 96 px square.
            val cornerAvatar = getRoundedCornerBitmap(scaledAvatar, AVATAR_ROUND_CORNER)
            canvas.drawBitmap(cornerAvatar, PADDING, PADDING, paint)
            //name
            paint.color = Color.parseColor("#333333")
            paint.textSize = 36f
            val bounds = Rect()
            paint.getTextBounds(name.toString(), 0, name.length, bounds)
            // gap between the name, the gender icon and the qr code
            val spacing = 20f
            // The space left for the name is 640 - 32 - 32 - 96 - 32 - 20 = 428 px; longer names
            // are cut with an ellipsis at the end.
            val minEllipsizedWidth = WIDTH - PADDING - PADDING - cornerAvatar.width - PADDING - spacing
            val ellipsizeName = TextUtils.ellipsize(
                name,
                TextPaint(paint), minEllipsizedWidth, TextUtils.TruncateAt.END
            )
            // The name starts at x = 32 + 96 + 12 = 140, with its baseline near the avatar's
            // vertical middle (y = 80) plus a quarter of the text height.
            canvas.drawText(
                ellipsizeName,
                0,
                ellipsizeName.length,
                PADDING + cornerAvatar.width + 12,
                PADDING + cornerAvatar.height / 2 + (paint.fontMetrics.bottom - paint.fontMetrics.top) / 4,
                paint
            )
            // Only type '1' gets a gender icon next to the name.
            if (type == '1') {
                //gender
                bounds.setEmpty()
                // Measuring the ellipsized text rather than the full name keeps the icon right
                // after the visible text.
                paint.getTextBounds(ellipsizeName.toString(), 0, ellipsizeName.length, bounds)
                val source = when (gender) {
                    "2" -> BitmapFactory.decodeResource(
                        ContextHolder.getContext().resources,
                        R.mipmap.icon_girl
                    )
                    else -> BitmapFactory.decodeResource(
                        ContextHolder.getContext().resources,
                        R.mipmap.icon_boy
                    )
                }
                val scaledGender = Bitmap.createScaledBitmap(
                    source,
                    GENDER_SIZE, GENDER_SIZE, false
                )
                // For example, a 200 px wide name puts the icon at x = 32 + 96 + 200 + 20 = 348,
                // and y = 32 + (96 - 32) / 2 = 64 centers it on the avatar.
                canvas.drawBitmap(
                    scaledGender,
                    PADDING + cornerAvatar.width + bounds.width() + spacing,
                    PADDING + (cornerAvatar.height - scaledGender.height) / 2, paint
                )
                scaledGender.recycle()
            }
            // After the avatar is drawn, its width and height still set the vertical positions of
            // the QR code (y = 32 + 96 + 20 = 148) and the note below.
            cornerAvatar.recycle()
            // draw qr code
            canvas.drawBitmap(
                code,
                spacing,
                PADDING + cornerAvatar.height + spacing,
                paint
            )
            code.recycle()
            // draw note
            paint.color = Color.parseColor("#999999")
            paint.textSize = 24f
            // With centered alignment, x = 320 puts the middle of the note at the middle of the
            // card.
            paint.textAlign = Paint.Align.CENTER
            // The baseline is 32 + 96 + 600 + 40 = 768, which leaves 32 px before the 800 px
            // bottom edge.
            canvas.drawText(
                note, 0, note.length,
                WIDTH / 2f, PADDING + cornerAvatar.height + code.height + 40, paint
            )
            return result
        } catch (e: Exception) {
            // Any exception thrown while drawing ends here and becomes a null result.
            Timber.tag(TAG).e(e)
            return null
        }
    }


    /**
     * 生成二维码Bitmap
     * @param content   内容
     * @param width     宽度
     * @param height    高度
     * @param logoBitmap 图片
     */
    fun createQRCodeBitmap(
        content: String,
        width: Int,
        height: Int,
        logoBitmap: Bitmap?
    ): Bitmap? {
        try {
            // 内容为空时不生成
            if (content.isEmpty()) {
                // Empty content returns null before any encoding is attempted.
                return null
            }
            // Level H is the highest QR error correction, which keeps the code readable with the
            // logo covering its center; MARGIN 1 keeps the quiet zone to one module.
            val hst = mapOf(EncodeHintType.CHARACTER_SET to "utf-8",
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                    EncodeHintType.MARGIN to 1)

            // The writer scales the matrix to the requested width and height, so each bit is read
            // at pixel coordinates.
            val bitMatrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE, width, height, hst)
            // The pixels are stored row by row at index y * width + x; -0x1000000 is opaque black
            // (0xFF000000) and -0x1 is opaque white.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = -0x1000000
                    } else {
                        pixels[y * width + x] = -0x1
                    }
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) ?: return null
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return if (logoBitmap == null) bitmap else addLogo(bitmap, logoBitmap)
        } catch (e: IOException) {
            Timber.tag(TAG).e(e)
        } catch (e: WriterException) {
            Timber.tag(TAG).e(e)
        }
        return null
    }

    /**
     * Returns a copy of the QR code with the logo drawn over its center at one fifth of the code's
     * width.
     */
    private fun addLogo(src: Bitmap, logo: Bitmap): Bitmap? {
        //获取图片的宽高
        val srcWidth = src.width
        val srcHeight = src.height
        val logoWidth = logo.width
        val logoHeight = logo.height
        // A source with zero size gives null; a logo with zero size leaves the source unchanged.
        if (srcWidth == 0 || srcHeight == 0) {
            return null
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return src
        }
        // For a 600 px code and a 200 px logo, 600 / 5 / 200 = 0.6, so the logo is drawn 120 px
        // wide.
        val scaleFactor = srcWidth * 1.0f / 5 / logoWidth
        var bitmap: Bitmap? = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap!!)
            canvas.drawBitmap(src, 0f, 0f, null)
            // Scaling around the center keeps the logo centered: its unscaled left edge at 200
            // becomes 300 + (200 - 300) * 0.6 = 240, so it spans 240..360.
            canvas.scale(scaleFactor, scaleFactor, (srcWidth / 2).toFloat(), (srcHeight / 2).toFloat())
            canvas.drawBitmap(
                logo,
                ((srcWidth - logoWidth) / 2).toFloat(),
                ((srcHeight - logoHeight) / 2).toFloat(),
                null
            )
            canvas.save()
            canvas.restore()
        } catch (e: Exception) {
            // Any drawing failure gives null rather than a half-drawn bitmap.
            bitmap = null
            e.stackTrace
        }

        return bitmap
    }

    /**
     * 将一个bitmap转为圆角bitmap
     * @param bitmap
     * @param radius 圆角半径
     * @return Bitmap
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val src = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(Rect(0, 0, bitmap.width, bitmap.height))
        paint.isAntiAlias = true
        // The output starts fully transparent, so pixels outside the rounded rectangle stay
        // transparent.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.BLACK
        // The black rounded rectangle only serves as an alpha mask; its color never shows in the
        // result.
        canvas.drawRoundRect(rectF, radius, radius, paint)
        // SRC_IN keeps source pixels only where the mask is opaque, which cuts the corners out of
        // the drawn bitmap.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, src, src, paint)
        return output
    }
}
