/*
 * Shows a full-screen CameraX preview that scans QR codes and returns the decoded text to the
 * caller as an activity result. Once the window is attached and the viewfinder is laid out, it
 * inflates the control overlay, gets the camera provider and binds a preview plus the view model's
 * image analyzer to this activity's lifecycle. The view model sends results and low-light hints
 * through one-shot event LiveData. A result whose scale is not 1 first drives an animated zoom,
 * and handleScanResult then vibrates, stores the text and finishes with RESULT_OK. Pinches adjust
 * zoom in steps, the torch button keeps its state in its tag, and an ad image from AdHelper is
 * shown and counted when it loads.
 */
package com.dratevio.school.common.scan

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.window.layout.WindowMetricsCalculator

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.common.R
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.weex.utils.EventObserver
import com.yanzhenjie.permission.PermissionInterceptor

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Every exit without a scan (back key, back icon, camera binding failure) sets RESULT_CANCELED
 * before finishing, so the caller can always tell a scan from a dismissal.
 */
class CameraXQrCodeScannerActivity : AppCompatActivity() {

    companion object {
        /**
         * Ratios are long side over short side, so both are above 1 and can be compared directly
         * with the ratio aspectRatio computes.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        /**
         * Bundle key under which handleScanResult puts the decoded text in the result intent's
         * extras.
         */
        const val SCAN_RESULT = "scan_result"

        /**
         * The caller receives the text in onActivityResult under requestCode.
         * overridePendingTransition must follow startActivityForResult, because it applies to the
         * transition just started.
         */
        fun showThisActivityForResult(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CameraXQrCodeScannerActivity::class.java), requestCode)
            // 无动画
            activity.overridePendingTransition(0, 0)
        }
    }

    private lateinit var container: ConstraintLayout
    private lateinit var viewFinder: PreviewView

    /**
     * Null until updateCameraUi inflates the overlay after layout. Until then the onResume check
     * and all calls through it do nothing.
     */
    private var flashLight: TextView? = null
    /**
     * Index 0 is the icon shown while the torch is on and index 1 the icon shown while it is off.
     * Both are bounded to 32 dp squares in onCreate, and an entry is null if its drawable is
     * missing.
     */
    private lateinit var flashLightOnOffDrawable: List<Drawable?>
    private var ivAd :ImageView? =null

    private var tipText: TextView? = null
    /**
     * Stays -1 until the viewFinder post callback records the real display. displayListener reacts
     * only to events whose id equals this field.
     */
    private var displayId: Int = -1
    /**
     * Only ever set to the back lens; setUpCamera throws if the provider reports no back camera.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var preview: Preview? = null
    /**
     * Set by bindCameraUseCases and still null before binding or if binding failed, so every zoom
     * and torch call goes through ?. and does nothing in that state.
     */
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Assigned in onAttachedToWindow. bindCameraUseCases reads it and runs only from the post
     * queued after that assignment.
     */
    private lateinit var windowManager: WindowMetricsCalculator

    private val cameraXQrCodeViewModel: CameraXQrCodeViewModel by viewModels()

    private var mScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Kept so that a second zoom-to-result request is dropped while one is running, and so that
     * onDetachedFromWindow can cancel it.
     */
    private var autoZoomAnimator: ValueAnimator? = null


    private val displayManager by lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Only our display's rotation changes are forwarded, so the view model can use the new
        // orientation for analysis.
        override fun onDisplayChanged(displayId: Int) = container.let { view ->
            if (displayId == this@CameraXQrCodeScannerActivity.displayId) {
                cameraXQrCodeViewModel.updateRotation(view.display.rotation)
            }
        }
    }

    /**
     * Turns a pinch into fixed 10% relative zoom steps, using only the direction of the gesture
     * and not the size of its scale factor.
     */
    private val scaleGestureDetectorListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Running product of scale factors since the last clamp. Only whether it grows or shrinks
        // between events matters.
        private var oldDetectorZoomRatio = 1.0f
        private val step = 0.1F

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            val cameraZoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: return true
            var zoomRatio = cameraZoomRatio
            // Example: old 1.0 and scaleFactor 1.05 give 1.05, which is larger, so zoom 2.0
            // becomes 2.2. A factor of 0.95 gives 1.8 instead. An unchanged product leaves the
            // zoom as it is.
            val newDetectorZoomRatio = oldDetectorZoomRatio * (if (detector == null) 1f else abs(detector.scaleFactor))
            if (oldDetectorZoomRatio < newDetectorZoomRatio) {
                zoomRatio += step * zoomRatio
            } else if (oldDetectorZoomRatio > newDetectorZoomRatio) {
                zoomRatio -= step * zoomRatio
            }
            oldDetectorZoomRatio = newDetectorZoomRatio
            val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: return true
            // On clamping, the tracker is reset to the max ratio at the top end or to 1 at the
            // bottom end, so the next pinch direction is measured from a fresh base.
            if (zoomRatio >= maxZoomRatio) {
                zoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: return true
                oldDetectorZoomRatio = zoomRatio
            } else {
                val minZoomRatio = camera?.cameraInfo?.zoomState?.value?.minZoomRatio ?: return true
                if (zoomRatio <= minZoomRatio) {
                    zoomRatio = camera?.cameraInfo?.zoomState?.value?.minZoomRatio ?: return true
                    oldDetectorZoomRatio = 1f
                }
            }
            camera?.cameraControl?.setZoomRatio(zoomRatio)
            // Returning true, also on the early returns, tells the detector the event was
            // consumed, so the next scaleFactor is relative to this event.
            return true
        }
    }

    /**
     * Zooms from the current ratio toward scale times that ratio, capped at the camera maximum,
     * over 600 ms, and delivers the scan result only when the animation ends.
     */
    private fun handleScaleAnim(qrcodeResult: QrcodeResult) {
        if (autoZoomAnimator?.isRunning == true) return
        val zoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f
        // Example: current 1.5, scale 2 and max 4 give a target of 3; with max 2.5 the target
        // becomes 2.5. With no zoom state, both sides fall back to 1.
        val targetValue = if (qrcodeResult.scale * zoomRatio > camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1f) {
            camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1f
        } else {
            qrcodeResult.scale * zoomRatio
        }
        // The running case already returned above, so this only discards a finished animator
        // before it is replaced.
        autoZoomAnimator?.cancel()
        autoZoomAnimator = ValueAnimator.ofFloat(zoomRatio, targetValue)
        autoZoomAnimator?.addUpdateListener { animation ->
            val animatedValue = animation?.animatedValue
            if (animatedValue !is Float) return@addUpdateListener
            camera?.cameraControl?.setZoomRatio(animatedValue)
        }
        autoZoomAnimator?.addListener(object : AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after cancel(), so a cancelled zoom still goes on
            // to deliver the result.
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                handleScanResult(qrcodeResult)
            }
        })
        autoZoomAnimator?.duration = 600
        autoZoomAnimator?.repeatCount = 0
        autoZoomAnimator?.start()
    }

    /**
     * Every touch that reaches the activity feeds the pinch detector. Returning true marks it
     * handled whether or not a scale gesture was recognised.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mScaleGestureDetector?.onTouchEvent(event)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        container = findViewById(R.id.camera_container)
        viewFinder = findViewById(R.id.view_finder)
        ivAd =findViewById(R.id.ivAd)
        // Only an ad with a non-zero open_type and a non-empty link opens in the web view. The
        // click is then reported with statistic code 2.
        ivAd?.setOnClickListener {
            val adData= AdHelper.scanAdLiveData.value?.peekContent()
            if(adData != null&& adData.open_type != 0 ){
                val path = adData.link
                if (!path.isNullOrEmpty()) {
                    WebViewActivity.showActivity(
                        this,
                        WebViewParameter.WebParameterBuilder().setUrl(path)
                            .setShowWebPageTitle(true)
                            .setShowProgress(true)
                            .setAllowAutoStartPlayMedia(true)
                            .setReloadable(true)
                            .setReloadType(ERefreshWebType.ClickRefresh)
                            .setCanHistoryGoBackOrForward(true)
                           .build()
                    )
                    // The load event in handleAd uses code 1, so the two counts stay distinct.
                    adData.id?.let { id -> AdHelper.adStatistics(id,2) }
                }

            }
        }
        //打开/关闭 LED 闪光灯图标
        flashLightOnOffDrawable = listOf(
            ContextCompat.getDrawable(this, R.mipmap.icon_flash_on)?.apply {
                setBounds(0, 0,
                    QRCodeUtils.dp2px(this@CameraXQrCodeScannerActivity, 32f),
                    QRCodeUtils.dp2px(this@CameraXQrCodeScannerActivity, 32f))
            },
            ContextCompat.getDrawable(this, R.mipmap.icon_flash_off)?.apply {
                setBounds(0, 0,
                    QRCodeUtils.dp2px(this@CameraXQrCodeScannerActivity, 32f),
                    QRCodeUtils.dp2px(this@CameraXQrCodeScannerActivity, 32f))
            }
        )

        mScaleGestureDetector = ScaleGestureDetector(this, scaleGestureDetectorListener)

        // The callback is empty, so camera setup in onAttachedToWindow goes ahead regardless of
        // the outcome of this request.
        XXPermissions
            .with(this)
            .permission(Permission.CAMERA)
            .interceptor(PermissionInterceptor())
            .request { _, _ ->
            }

        // EventObserver hands each event over once. true shows the low-light tip and false clears
        // it. tipText is null until the overlay exists, so hints arriving earlier change nothing.
        cameraXQrCodeViewModel.analyzerLiveData.observe(this, EventObserver { enableDark ->
            if (enableDark) {
                tipText?.text = "环境过暗，请打开闪光灯"
            } else {
                tipText?.text = ""
            }
        })

        // A scale of exactly 1 means no zoom is needed, so the result is delivered at once.
        cameraXQrCodeViewModel.scanResultLiveData.observe(this, EventObserver { qrcodeResult ->
            if (qrcodeResult.scale != 1f) handleScaleAnim(qrcodeResult)
            else handleScanResult(qrcodeResult)
        })

        // The observer is registered before querying. If no ad is cached, the fetch result arrives
        // through it; otherwise queryAdData shows the cached ad directly.
        AdHelper.scanAdLiveData.observe(this, EventObserver {handleAd(it)})
        queryAdData()
    }

    /**
     * Camera setup is deferred to here and then to a posted runnable, because it needs
     * viewFinder.display, which exists only once the view is attached and laid out.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Every time the orientation of device changes, update rotation for use cases
        displayManager.registerDisplayListener(displayListener, null)

        // Initialize WindowManager to retrieve display metrics
        windowManager = WindowMetricsCalculator.getOrCreate()

        // Wait for the views to be properly laid out
        viewFinder.post {

            // Keep track of the display in which this view is attached
            displayId = viewFinder.display.displayId

            // Build UI controls
            updateCameraUi()

            // Set up the camera and its use cases
            setUpCamera()
        }
    }

    /**
     * Pairs with the registration in onAttachedToWindow. Cancelling the zoom here still triggers
     * its end listener.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        autoZoomAnimator?.cancel()
        autoZoomAnimator = null
        // Make sure to unregister the display listener
        displayManager.unregisterDisplayListener(displayListener)
    }

    override fun onResume() {
        super.onResume()
        // Brings the button back in line when the torch is reported off while the tag still says
        // on. It resets icon, label, colour and tag to the off appearance.
        if (camera?.cameraInfo?.torchState?.value == TorchState.OFF && flashLight?.tag == "on") {
            flashLight?.setCompoundDrawables(null, flashLightOnOffDrawable[1], null, null)
            flashLight?.setText(R.string.qrcode_flashlight_on)
            flashLight?.setTextColor(Color.WHITE)
            flashLight?.tag = "off"
        }
    }

    /**
     * The back key reports cancellation instead of leaving the result unset.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * Inflating with container as parent attaches the overlay to it, which is why
     * container.findViewById can find iv_back.
     */
    private fun updateCameraUi() {
        // Inflate a new view containing all UI for controlling the camera
        val controls = View.inflate(this, R.layout.camera_ui_container, container)
        container.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        flashLight = controls.findViewById<TextView>(R.id.tv_flash_light)
        tipText = controls.findViewById<TextView>(R.id.tvTip)
        // Each click flips the torch and the icon, label and colour together. The tag is written
        // last, after the request to the camera.
        flashLight?.setOnClickListener {
            val flashLight1 = it as? TextView
            // The tag string is the only record of the button state. Any tag other than "off",
            // including none, is handled as on; the layout starts it at "off".
            if (it.tag == "off") {
                camera?.cameraControl?.enableTorch(true)
                flashLight1?.setCompoundDrawables(null, flashLightOnOffDrawable[0], null, null)
                flashLight1?.setText(R.string.qrcode_flashlight_off)
                flashLight1?.setTextColor(ContextCompat.getColor(this, R.color.c_0084FF))
                it.tag = "on"
            } else {
                camera?.cameraControl?.enableTorch(false)
                flashLight1?.setCompoundDrawables(null, flashLightOnOffDrawable[1], null, null)
                flashLight1?.setText(R.string.qrcode_flashlight_on)
                flashLight1?.setTextColor(Color.WHITE)
                it.tag = "off"
            }
        }
    }

    /**
     * The listener runs on the main executor, so provider access, view reads and binding all
     * happen on the UI thread.
     */
    private fun setUpCamera() {
        val context = this
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener(Runnable {
            // CameraProvider
            cameraProvider = cameraProviderFuture.get()

            // Select lensFacing depending on the available cameras
            lensFacing = when {
                // Only the back lens is accepted. Without one, the exception is thrown inside this
                // listener on the main thread.
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }

            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(context))
    }

    /** Returns true if the device has an available back camera. False otherwise */
    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera((CameraSelector.DEFAULT_BACK_CAMERA)) ?: false
    }

    /** Declare and bind preview and analysis use cases */
    private fun bindCameraUseCases() {
        // Get screen metrics used to setup camera for full screen resolution
        val metrics = windowManager.computeCurrentWindowMetrics(this).bounds
        // Window bounds, not sensor size, decide between 4:3 and 16:9 for the preview and the
        // analyzer.
        val screenAspectRatio = aspectRatio(metrics.width(), metrics.height())
        val rotation = viewFinder.display.rotation

        // CameraProvider
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview = Preview.Builder()
            .setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation)
            .build()

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        // bindToLifecycle ties the camera to this activity. The analyzer is built with the same
        // ratio and rotation as the preview, so both use cases share one configuration.
        try {
            // The returned camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                cameraXQrCodeViewModel.getImageAnalyzer(screenAspectRatio, rotation)
            )
            // Attach the viewfinder's surface provider to preview use case
            preview?.setSurfaceProvider(viewFinder.surfaceProvider)
        } catch (exc: Exception) {
            // A binding failure closes the scanner and reports it as cancelled
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

    }

    /**
     *  Detecting the most suitable ratio for dimensions provided in @params by counting absolute
     *  of preview ratio to one of the provided values.
     *
     *  @param width - preview width
     *  @param height - preview height
     *  @return suitable aspect ratio
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Example: 1080x2340 gives 2.167, which is 0.833 from 4:3 and 0.389 from 16:9, so 16:9 is
        // chosen. 1200x1600 gives 1.333, so 4:3 is chosen. Ties go to 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }


    /**
     * Reuses an ad already held by the LiveData without consuming its event; otherwise asks
     * AdHelper to fetch one, which then reaches handleAd through the observer.
     */
    private fun queryAdData(){
        val adData= AdHelper.scanAdLiveData.value?.peekContent()
        if (adData == null) {
            AdHelper.queryScanAdData()
        } else {
            handleAd(adData)
        }
    }

    /**
     * Only the first image URL is used. The view is made visible before loading and hidden if
     * loading fails; an ad with no images leaves it untouched.
     */
    private fun handleAd(adData: AdItem) {
            if (!adData.image.isNullOrEmpty()) {
                ivAd?.visibility = View.VISIBLE
                val loader = ImageLoader.get()
                val imageView = ivAd ?: return
                val url = adData.image?.first() ?: return
                loader.loadUrlWithListener(imageView,url,object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivAd?.visibility = View.GONE
                        // Returning false in both callbacks lets the image loader go on to set the
                        // drawable or its error handling on the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The impression is counted with the id currently held by the LiveData,
                        // read when the image is ready.
                        AdHelper.scanAdLiveData.value?.peekContent()?.id?.let { id -> AdHelper.adStatistics(id,1) }
                        return false
                    }
                })


            }

    }

    /**
     * Order matters: vibrate, persist the text under "data_scan_save", attach it under
     * SCAN_RESULT, set RESULT_OK and then finish, so the caller receives the result as this
     * activity closes.
     */
    fun handleScanResult(qrcodeResult: QrcodeResult) {
        vibrate()
        val resultIntent = Intent()
        val bundle = Bundle()
        bundle.putString(SCAN_RESULT, qrcodeResult.result)
        SPUtils.put(this,"data_scan_save", qrcodeResult.result)
        resultIntent.putExtras(bundle)
        this.setResult(RESULT_OK, resultIntent)
        this.finish()
    }

    private fun vibrate() {
        // One 200 ms pulse at default strength. API 26 and up use VibrationEffect, older versions
        // the plain duration call, and nothing happens if there is no vibrator service.
        val vibrator = getSystemService(AppCompatActivity.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE), null as AudioAttributes?)
        } else {
            vibrator?.vibrate(200)
        }
    }


}
