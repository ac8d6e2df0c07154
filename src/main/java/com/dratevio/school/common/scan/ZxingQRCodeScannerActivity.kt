/*
 * Runs a QR-only camera scanner and hands the decoded text back to the caller through setResult
 * under scanResultKey, then finishes. onCreate asks for a runtime permission first. Only when it
 * is granted does initView inflate the scanner layout into a black FrameLayout, wire the clicks,
 * the delayed feedback hint and the ad, and start the camera. A result comes either from the live
 * view through the QRCodeView.Delegate callback onScanQRCodeSuccess, or from an album image
 * decoded in onActivityResult. onStop and onRestart stop and restart the camera, and onDestroy
 * detaches the delegate and drops pending handler posts.
 */
package com.dratevio.school.common.scan

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.base.dpToPx
import com.dratevio.school.common.R
import com.dratevio.school.common.toast
import com.dratevio.school.common.scan.core.BarcodeType
import com.dratevio.school.common.scan.core.QRCodeDecoder
import com.dratevio.school.common.scan.core.QRCodeView
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.IntentUtils
import com.dratevio.school.utils.MediaUtils
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.utils.EventObserver
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import kotlinx.android.synthetic.main.activity_zxing_qr_code_scanner.*

import timber.log.Timber

class ZxingQRCodeScannerActivity : AppCompatActivity(), QRCodeView.Delegate,
    View.OnClickListener {

    /**
     * Created on first use, with Handler() bound to the calling thread's looper. Its first use is
     * inside the block posted from initView. It holds the delayed hint so that onDestroy can
     * cancel it.
     */
    private val handler: Handler by lazy {
        Handler()
    }

    /**
     * Lazy because a property initializer runs before the activity has a context, and getColor
     * needs resources.
     */
    private val hintColor: Int by lazy {
        ContextCompat.getColor(this, R.color.c_333333)
    }

    /**
     * Set as the content view at once. The scanner layout is added to it only after permission is
     * granted, so until then the screen is plain black.
     */
    private var rootLayout: FrameLayout? = null

    /**
     * Tracks the torch state only as toggled by the button and is never read back from the camera.
     * It starts false and flips on each click.
     */
    private var flashOn: Boolean = false

    /**
     * Both icons get explicit bounds in onCreate because setCompoundDrawables, unlike the
     * WithIntrinsicBounds variant, draws a drawable only with the bounds already set on it.
     */
    private var flashOnIcon: Drawable? = null
    private var flashOffIcon: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, so it comes ahead of the layout
        // setup below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val size = dpToPx(32f).toInt()

        flashOnIcon = ContextCompat.getDrawable(this, R.mipmap.icon_flash_on)
            ?.apply { setBounds(0, 0, size, size) }

        flashOffIcon = ContextCompat.getDrawable(this, R.mipmap.icon_flash_off)
            ?.apply { setBounds(0, 0, size, size) }

        rootLayout = FrameLayout(this)
        rootLayout?.setBackgroundColor(Color.BLACK)
        setContentView(rootLayout)

        // Granting leads to initView. Denial reuses the camera-error callback, which logs, returns
        // RESULT_CANCELED and finishes.
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.b)
            .onGranted {
                initView()

            }
            .onDenied {
                onScanQRCodeOpenCameraError()
            }.start()
    }

    private fun initView() {
        // post queues the setup on the root view's message queue, so it runs after the current
        // callback returns.
        rootLayout?.post {
            // With a null parent the root's layout attributes are not applied. addView then gives
            // it FrameLayout's default params, which are MATCH_PARENT in both directions.
            val scanLayout = LayoutInflater.from(this).inflate(R.layout.activity_zxing_qr_code_scanner, null)
            rootLayout?.addView(scanLayout)

            // The synthetic accessors find these views because scanLayout now sits inside the
            // content view. The delegate receives the success, camera-error and brightness
            // callbacks.
            zxingview?.setDelegate(this)
            zxingview?.setType(BarcodeType.ONLY_QR_CODE, null)

            tv_album.setOnClickListener(this)
            iv_back.setOnClickListener(this)

            // The initial look matches flashOn = false: the off icon with the label for turning
            // the light on.
            tv_flash_light.setCompoundDrawables(null, flashOffIcon, null, null)
            tv_flash_light.setText(R.string.qrcode_flashlight_on)
            tv_flash_light.setOnClickListener(this)

            val text = getString(R.string.scan_hard_to_feedback)
            val spanText = SpannableString(text)
            // If the character is absent, indexOf returns -1, so both spans start at 0 and cover
            // the whole text. If it is the last character, start equals length and the spans are
            // empty.
            val position = text.indexOf("\uff1f")
            spanText.setSpan(UnderlineSpan(), position + 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The span is clickable only because LinkMovementMethod is set on the TextView below.
            spanText.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(
                        widget.context, WebViewParameter.WebParameterBuilder()
                            .url("https://forms.example/scan-feedback")
                            .showTitleBar(true)
                            .showProgress(true)
                            .javaScriptEnabled(true)
                            .domStorageEnabled(true)
                            .refreshType(ERefreshWebType.ClickRefresh)
                            .cacheEnabled(true)
                            .zoomEnabled(true).build()
                    )
                }

                // Replaces the default link color with hintColor and keeps the underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = hintColor
                    ds.isUnderlineText = true
                }
            }, position + 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvScanHard.text = spanText
            tvScanHard.movementMethod = LinkMovementMethod.getInstance()

            ivAd.setOnClickListener(this)
            // bindAd runs for events delivered while this activity's lifecycle is active.
            AdHelper.Companion.adEvent().observe(this, EventObserver {
                bindAd(it)
            })
            // If no ad is present yet, loadAd is triggered and the observer above binds it when it
            // arrives. Otherwise the current value is bound directly.
            var adItem = AdHelper.Companion.adEvent().value?.peekContent()
            if (adItem == null) {
                AdHelper.Companion.loadAd()
            } else {
                bindAd(adItem)
            }

            // The camera starts here rather than in onCreate, so it only runs after permission is
            // granted and the views exist.
            zxingview?.startCamera()
            zxingview?.startSpotAndShowRect()
            // Show the feedback hint if nothing was scanned after 15 seconds
            handler.postDelayed({
                tvScanHard.visibility = View.VISIBLE
            }, 15000)
        }
    }

    private fun openAlbum() {
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.k)
            .onGranted {
                // Request code 101 is the one matched in onActivityResult.
                IntentUtils.pickImage(this, 101)
            }
            .start()
    }

    private fun vibrate() {
        // Cast to a nullable type, so a missing service yields null and the vibration calls are
        // skipped.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 200 ms one-shot at default amplitude on API 26 and above. Older versions use the
            // legacy 200 ms call.
            vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE), null as AudioAttributes?)
        } else {
            vibrator?.vibrate(200)
        }
    }

    /**
     * Also reached when the camera permission is denied.
     */
    override fun onScanQRCodeOpenCameraError() {
        Timber.tag(logTag).b("打开相机出错")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is not kept.
     */
    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, a cancelled picker or missing data fall through, leaving the
        // scanner running.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data

            if (uri != null) {
                Observable.just(uri)
                    .compose(RxHelper.applySchedulers(this))
                    .map(Function<Uri, String?> {
                        val path = MediaUtils.getPath(this, it)
                        QRCodeDecoder.decodeQRCode(path)
                    })
                    .subscribe(Consumer<String> {
                        // An empty string is treated like no result: toast, RESULT_CANCELED,
                        // finish.
                        if (!TextUtils.isEmpty(it)) {
                            vibrate()
                            zxingview?.startSpot()
                            val intent = Intent()
                            intent.putExtra(scanResultKey, it)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else {
                            toast(R.string.scan_image_no_result)
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                    }, Consumer<Throwable> {
                        Timber.tag(logTag).b(it)
                        toast(R.string.scan_image_no_result)
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    })
            }
        }
    }

    /**
     * Sets the cancel result explicitly before the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.tv_flash_light -> {
                // Branches on the old state, and flashOn flips only after the branch. For example,
                // with false the icon, label and color switch to the on state and the torch opens,
                // then flashOn becomes true.
                if (flashOn) {
                    tv_flash_light.setCompoundDrawables(null, flashOffIcon, null, null)
                    tv_flash_light.setText(R.string.qrcode_flashlight_on)
                    tv_flash_light.setTextColor(Color.WHITE)
                    zxingview?.closeFlashlight()
                } else {
                    tv_flash_light.setCompoundDrawables(null, flashOnIcon, null, null)
                    tv_flash_light.setText(R.string.qrcode_flashlight_off)
                    tv_flash_light.setTextColor(ContextCompat.getColor(this, R.color.c_0084FF))
                    zxingview?.openFlashlight()
                }
                flashOn = !flashOn
            }

            R.id.tv_album -> openAlbum()

            R.id.ivAd -> {
                // Acts only when an ad item exists, its open_type is non-zero and its link is
                // non-empty. It opens the link, then reports the click if the item has an id.
                AdHelper.Companion.adEvent().value?.peekContent().run {
                    if (this != null && open_type != 0) {
                        link?.let {
                            if (it.isNotEmpty()) {
                                WebViewActivity.start(
                                    this@ZxingQRCodeScannerActivity, WebViewParameter.WebParameterBuilder()
                                        .url(it)
                                        .showTitleBar(true)
                                        .showProgress(true)
                                        .javaScriptEnabled(true)
                                        .domStorageEnabled(true)
                                        .refreshType(ERefreshWebType.ClickRefresh)
                                        .cacheEnabled(true).build()
                                )
                                // 2: ad clicked
                                id?.let {
                                    AdHelper.Companion.report(it, 2)
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * The delegate is cleared before the view is destroyed, so no scan callback reaches a
     * finishing activity. removeCallbacksAndMessages(null) drops the pending 15 second hint.
     */
    override fun onDestroy() {
        zxingview?.setDelegate(null)
        zxingview?.onDestroy()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Pairs with stopCamera in onStop. The first start happens in initView rather than onStart, so
     * the camera is never started before permission.
     */
    override fun onRestart() {
        super.onRestart()
        zxingview?.startCamera()
        zxingview?.startSpotAndShowRect()
    }

    override fun onStop() {
        zxingview?.stopCamera()
        super.onStop()
    }

    /**
     * Only live scans are stored under "data_scan_save". Album results are returned without being
     * saved.
     */
    override fun onScanQRCodeSuccess(result: String) {
        vibrate()
        zxingview?.startSpot()

        val intent = Intent()
        intent.putExtra(scanResultKey, result)
        SPUtils.put(this, "data_scan_save", result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Appends the fixed hint once when dark and cuts it off when bright. For example, with tip "A"
     * a dark call gives "A" plus the hint, a second dark call changes nothing, and a bright call
     * takes the substring before the hint, "A" again. A null tip is left alone.
     */
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        var tipText = zxingview?.scanBoxView?.tipText
        val ambientBrightnessTip = "\n环境过暗，请打开闪光灯"
        if (isDark) {
            if (tipText != null && !tipText.contains(ambientBrightnessTip)) {
                zxingview?.scanBoxView?.tipText = tipText + ambientBrightnessTip
            }
        } else {
            if (!tipText.isNullOrEmpty() && tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip))
                zxingview?.scanBoxView?.tipText = tipText
            }
        }
    }

    private fun bindAd(data: AdItem) {
        // Only the first image in the list is shown. A failed load hides the view again.
        if (!data.image.isNullOrEmpty()) {
            ivAd.visibility = View.VISIBLE
            ImageLoader.Companion.getInstance().load(ivAd, data.image!![0], object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // 1: ad shown
                    AdHelper.Companion.adEvent().value?.peekContent().run {
                        // The id for the impression report comes from the current ad event value,
                        // not from the data passed to bindAd.
                        this?.id?.let {
                            AdHelper.Companion.report(it, 1)
                        }
                    }
                    // Returning false lets Glide go on and set the loaded drawable on the target.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivAd.visibility = View.GONE
                    return false
                }
            })
        }
    }

    companion object {
        private const val logTag = "Zxing"
        /**
         * The extra key under which callers read the scanned text in their onActivityResult.
         */
        const val scanResultKey: String = "scan_result"
        /**
         * Starts the scanner for a result with the caller's own request code.
         */
        fun launch(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, ZxingQRCodeScannerActivity::class.java),
                requestCode
            )
        }
    }
}
