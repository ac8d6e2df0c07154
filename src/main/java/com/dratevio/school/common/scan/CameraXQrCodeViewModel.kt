/*
 * Holds the CameraX image-analysis use case for the QR scanner and the two LiveData streams its
 * analyzer fills, one for light-level changes and one for decoded codes.
 */
package com.dratevio.school.common.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dratevio.school.weex.utils.Event
import java.util.concurrent.Executors

class CameraXQrCodeViewModel : ViewModel() {
    private var imageAnalyzer: ImageAnalysis? = null
    /**
     * One worker thread, so analyze calls for successive frames run one after another and never
     * overlap.
     */
    private val analyzerExecutor = Executors.newSingleThreadExecutor()
    var analyzerLiveData = MutableLiveData<Event<Boolean>>()
    var scanResultLiveData = MutableLiveData<Event<QrcodeResult>>()
    fun getImageAnalyzer(screenAspectRatio: Int, rotation: Int): UseCase {
        val imageAnalyzer = ImageAnalysis.Builder()
            .setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        imageAnalyzer.setAnalyzer(
            analyzerExecutor,
            LuminosityAnalyzer(analyzerLiveData, scanResultLiveData)
        )
        // Kept so that rotation changes and cleanup reach the use case; a second call replaces the
        // stored one.
        this.imageAnalyzer = imageAnalyzer
        return imageAnalyzer
    }

    fun updateRotation(rotation: Int) {
        imageAnalyzer?.targetRotation = rotation
    }

    override fun onCleared() {
        super.onCleared()
        // Detaches the analyzer first, then lets the executor finish its queued work and stop.
        imageAnalyzer?.clearAnalyzer()
        analyzerExecutor.shutdown()
    }
}
