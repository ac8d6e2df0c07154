/*
 * Checks each camera frame for a QR code and tracks how bright the scene is. analyze first tries
 * ZXing on the frame's luminance plane. If that finds nothing, ML Kit takes the frame
 * asynchronously and closes it when done. Decoded text goes to resultData, and once a code is
 * found the success flag stops all later decoding. Every tenth frame, the average luminance is
 * compared with LIGHT_THRESHOLD: msgData gets true when light drops below it and false when it
 * rises above it.
 */
package com.dratevio.school.common.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.MutableLiveData
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.dratevio.school.weex.utils.Event
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.EnumMap
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class LuminosityAnalyzer(
    private val msgData: MutableLiveData<Event<Boolean>>,
    private val resultData: MutableLiveData<Event<QrcodeResult>>
) : ImageAnalysis.Analyzer {
    private val frameRateWindow = 10
    /**
     * Only its size is read: it counts calls so that the brightness check runs once per
     * frameRateWindow frames.
     */
    private val frameTimestamps = ArrayDeque<Long>(5)
    /**
     * The last average luminance that caused a msgData post; because it starts at 0, the first
     * bright reading posts false.
     */
    private var currentLightValue = 0
    /**
     * Limited to QR codes and told to try harder; it is reused across frames, so it is reset after
     * each attempt.
     */
    private val multiFormatReader = MultiFormatReader().apply {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
        hints[DecodeHintType.TRY_HARDER] = true
        hints[DecodeHintType.CHARACTER_SET] = "utf-8"
        setHints(hints)
    }
    private val options =
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC).build()

    val huweiOptions = HmsScanAnalyzerOptions.Creator()
        .setHmsScanTypes(0)
        .setPhotoMode(false)
        .create()
    private val detector = BarcodeScanning.getClient(options)

    companion object {
        const val TAG = "LuminosityAnalyzer"
        // The average luminance, on the 0 to 255 scale of the Y plane, that separates dark from
        // bright.
        const val LIGHT_THRESHOLD = 60
    }

    /**
     * Rewinds before copying, so the whole buffer is read whatever its current position was.
     */
    private fun ByteBuffer.toByteArray(): ByteArray {
        rewind() // Rewind the buffer to zero
        val data = ByteArray(remaining())
        get(data) // Copy the buffer into a byte array
        return data // Return the byte array
    }

    /**
     * Written on the analyzer thread and in ML Kit's success listener, so volatile makes each
     * thread see the latest value; nothing in this class sets it back to false, so after a success
     * both decoders skip every later frame.
     */
    @Volatile
    private var isQrcodeResultIsSuccess = false
    override fun analyze(image: ImageProxy) {
        val buffer = image.planes[0].buffer
        val data = buffer.toByteArray()
        if (!isQrcodeResultIsSuccess) {
            // Passes the Y plane to ZXing as a full-frame crop without mirroring; decodeWithState
            // throws when the frame holds no code, and the catch treats that as a miss.
            val source = PlanarYUVLuminanceSource(
                data, image.width, image.height,
                0, 0, image.width, image.height,
                false
            )
            val binaryBitmap = BinaryBitmap(GlobalHistogramBinarizer(source))
            try {
                val result = multiFormatReader.decodeWithState(binaryBitmap)
                if (result != null) {
                    val hybridBitmap = BinaryBitmap(HybridBinarizer(source))
                    multiFormatReader.decodeWithState(hybridBitmap)
                }

                if (result != null) {
                    // Set before posting, so the ML Kit branch below is skipped for this same
                    // frame.
                    isQrcodeResultIsSuccess = true
                    handleQrCodeResult(
                        result,
                        image.width.coerceAtMost(image.height)
                    )
                }
            } catch (e: Exception) {
                // No code found in this frame
            } finally {
                // Clears the reader's per-decode state so the next frame starts fresh, whether or
                // not this one decoded.
                multiFormatReader.reset()
            }

        }

        // ML Kit runs only if ZXing found nothing in this frame. Its answer arrives later on a
        // listener, so the flag can change while later frames are being analyzed. ML Kit reads
        // the frame until then, so its task closes the frame when it completes.
        var closedByMlKit = false
        if (!isQrcodeResultIsSuccess) {
            // ml kit
            image.image?.let {
                closedByMlKit = true
                val qrCodeImage = InputImage.fromMediaImage(
                    it,
                    image.imageInfo.rotationDegrees
                )
                detector.process(qrCodeImage)
                    .addOnSuccessListener { barcodes ->
                        if (barcodes.size > 0) {
                            // Only the first barcode is used, and a null raw value posts nothing;
                            // ML Kit results always carry scale 1.
                            barcodes[0].rawValue?.let {
                                isQrcodeResultIsSuccess = true
                                resultData.postValue(Event(QrcodeResult(it, 1f)))
                            }
                            detector.close()
                        }
                    }
                    .addOnFailureListener {
                        Log.e(TAG, "Error: " + it.message)
                    }
                    .addOnCompleteListener { image.close() }
            }
        }

        val now = System.currentTimeMillis()
        frameTimestamps.push(now)
        // Example: ten calls push ten timestamps, and the tenth call clears the deque and measures
        // its own frame, so brightness is sampled on every tenth frame.
        if (frameTimestamps.size >= frameRateWindow) {
            frameTimestamps.clear()
            // Since format is ImageFormat.YUV_420_888
            val yBuffer = data
            val ySize = yBuffer.size
            val pixels = mutableListOf<Int>()
            var i = 0
            while (i < ySize) {
                // Convert signed byte to unsigned luminance
                pixels.add(yBuffer[i].toInt() and 0xFF)
                i += 1
            }
            // Compute average luminance for the image
            val luma = pixels.average().toInt()
            // Example with the threshold of 60: starting from 0, luma 80 passes the first test (1
            // <= 60 and 60 < 80) and posts false. A later luma of 40 passes the second test (60 <
            // 80 and 41 <= 60) and posts true. A reading of exactly 60 changes nothing, and
            // repeated readings on the same side post only once.
            if ((currentLightValue + 1) <= LIGHT_THRESHOLD && LIGHT_THRESHOLD < luma) {
                // Light rose above the threshold
                currentLightValue = luma
                msgData.postValue(Event(false))
            } else if (LIGHT_THRESHOLD < currentLightValue && (luma + 1) <= LIGHT_THRESHOLD) {
                // Light fell below the threshold
                currentLightValue = luma
                msgData.postValue(Event(true))
            }
        }
        // Frames not handed to ML Kit are closed here, after their bytes were copied; CameraX
        // delivers no new frame until the current one is closed.
        if (!closedByMlKit) image.close()
    }

    /**
     * Use JPEG compression to quickly convert YUV_420_888 to Bitmap
     */
    private fun proxyToBitmap(image: ImageProxy): Bitmap? {
        try {
            val yBuffer = image.planes[0].buffer
            val uBuffer = image.planes[1].buffer
            val vBuffer = image.planes[2].buffer
            val ySize = yBuffer.remaining()
            val uSize = uBuffer.remaining()
            val vSize = vBuffer.remaining()
            val nv21 = ByteArray(ySize + uSize + vSize)
            // U and V are swapped
            yBuffer.get(nv21, 0, ySize)
            vBuffer.get(nv21, ySize, vSize)
            uBuffer.get(nv21, ySize + vSize, uSize)

            val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(
                Rect(
                    0,
                    0,
                    yuvImage.width,
                    yuvImage.height
                ), 75, out
            )
            val imageBytes = out.toByteArray()
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Handle two-dimensional code recognition results
     */
    private fun handleQrCodeResult(result: com.google.zxing.Result, size: Int) {
        val resultPoints = result.resultPoints
        val distance = calculateDistance(resultPoints) * 2
        if (distance <= (size / 4)) { // Two-dimensional code scanning content is too small to be recognized
            val scale = size / distance
            val qrCodeResult = QrcodeResult(result.text, scale.toFloat())
            resultData.postValue(Event(qrCodeResult))
        } else {
            val qrCodeResult = QrcodeResult(result.text, 1f)
            resultData.postValue(Event(qrCodeResult))
        }
    }

    /**
     * Calculate the distance between two coordinate points
     */
    private fun calculateDistance(resultPoint: Array<ResultPoint>): Int {
        if (resultPoint.size >= 2) {
            val oX = resultPoint[0].x.toInt()
            val oY = resultPoint[0].y.toInt()
            val tX = resultPoint[1].x.toInt()
            val tY = resultPoint[1].y.toInt()
            return sqrt(abs(oX - tX).toDouble().pow(2.0) + abs(oY - tY).toDouble().pow(2.0)).toInt()
        }
        return -1
    }
}
