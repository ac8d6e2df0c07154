/*
 * Loads an image from a source Uri into a CropImageView, lets the user crop it, saves the result
 * to a save Uri, and returns that Uri to the caller with RESULT_OK. The companion helpers pack the
 * two Uris and a CropParams into an intent. onCreate reads them in initIntentData, which also
 * builds the three library callbacks, and then initView configures the view from the params or
 * from defaults and starts loading. Tapping btnRight runs crop and then save through those
 * callbacks, while ivLeft finishes without setting a result. Subclasses can hook into load, crop
 * and save success and into the error path through the protected open methods.
 */
package com.dortaria.android.library.image.crop

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.isseiaoki.simplecropview.callback.SaveCallback
import java.io.Serializable

open class ImageCropActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * These callbacks are built in initIntentData and handed to startLoad and startCrop, so they
     * must exist before initView runs.
     */
    private var loadCallback: LoadCallback? = null
    private var cropCallback: CropCallback? = null
    private var saveCallback: SaveCallback? = null
    private var saveUri: Uri? = null
    private var sourceUri: Uri? = null
    private var cropParams: CropParams? = null
    /**
     * Top padding for the layout root, read from EXTRA_STATUS_BAR_HEIGHT; 0 means no padding.
     */
    private var statusBarHeight = 0

    /**
     * Serializable so it can travel as an intent extra; zero or out-of-range fields fall back to
     * defaults in initView.
     */
    class CropParams : Serializable {
        /**
         * 裁剪框长宽比；大于0有效
         */
        var ratioY = 0
        var ratioX: Int = 0
        /**
         * Used only when it is within 1..100; otherwise 80.
         */
        var compressQuality: Int = 0
        /**
         * Applied only when both max width and max height are positive; otherwise the output is
         * capped at 400x400.
         */
        var outputMaxWidth: Int = 0
        var outputMaxHeight: Int = 0
        /**
         * Passed to setCropMode as is; FREE is chosen only when no CropParams exists at all.
         */
        var cropMode: CropImageView.CropMode? = null
        var savePath: String? = null

        constructor(ratioX: Int, ratioY: Int, compressQuality: Int, outputMaxWidth: Int, outputMaxHeight: Int, cropMode: CropImageView.CropMode, savePath: String) {
            this.ratioX = ratioX
            this.ratioY = ratioY
            this.compressQuality = compressQuality
            this.outputMaxWidth = outputMaxWidth
            this.outputMaxHeight = outputMaxHeight
            this.cropMode = cropMode
            this.savePath = savePath
        }

        /**
         * Leaves every field at zero or null, so initView uses the default ratio, quality and
         * size.
         */
        constructor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_image_crop)
        // Must run before initView, which reads cropParams, statusBarHeight and the callbacks set
        // here.
        initIntentData()
        initView()
    }

    private fun initIntentData() {
        sourceUri = intent.getParcelableExtra(EXTRA_SOURCE_URI)
        saveUri = intent.getParcelableExtra(EXTRA_SAVE_URI)
        cropParams = intent.getSerializableExtra(EXTRA_PARAMS) as CropParams
        // Because the default onError rethrows, finish and return are reached only when a subclass
        // overrides onError to return normally.
        if (null == sourceUri) {
            val message = getString(R.string.crop_image_source_uri_not_found)
            val throwable: Throwable = IllegalArgumentException(message)
            Log.e(TAG, message, throwable)
            onError(throwable)
            finish()
            return
        }
        // Same log-and-report handling as a missing source Uri.
        if (null == saveUri) {
            val message = getString(R.string.crop_image_save_uri_not_found)
            val throwable: Throwable = IllegalArgumentException(message)
            Log.e(TAG, message, throwable)
            onError(throwable)
            finish()
        }
        loadCallback = object : LoadCallback {
            override fun onError(throwable: Throwable) {
                Log.e(TAG, getString(R.string.crop_image_load_fail), throwable)
                this@ImageCropActivity.onError(throwable)
            }

            // Forwards to the onLoadSuccess hook, which does nothing by default.
            override fun onSuccess() {
                onLoadSuccess()
            }
        }
        cropCallback = object : CropCallback {
            override fun onError(throwable: Throwable) {
                Log.e(TAG, getString(R.string.crop_image_crop_fail), throwable)
                this@ImageCropActivity.onError(throwable)
            }

            override fun onSuccess(cropped: Bitmap) {
                // A true return from onCropSuccess means a subclass has handled the bitmap;
                // otherwise the cropped bitmap replaces the image shown in the view.
                if (!onCropSuccess(cropped)) {
                    val cropImageView = findViewById<CropImageView>(R.id.cropImageView) as CropImageView
                    cropImageView.setImageBitmap(cropped)
                }
            }
        }
        saveCallback = object : SaveCallback {
            override fun onError(throwable: Throwable) {
                Log.e(TAG, getString(R.string.crop_image_save_fail), throwable)
                this@ImageCropActivity.onError(throwable)
            }

            override fun onSuccess(outputUri: Uri) {
                // When onSaveSuccess returns false, the saved Uri goes back under RESULT_SAVE_URI
                // with RESULT_OK and the screen closes; a true return keeps the activity open.
                if (!onSaveSuccess(outputUri)) {
                    val data = Intent()
                    data.putExtra(RESULT_SAVE_URI, outputUri)
                    setResult(RESULT_OK, data)
                    finish()
                }
            }
        }
        statusBarHeight = intent.getIntExtra(EXTRA_STATUS_BAR_HEIGHT, 0)
    }

    private fun initView() {

        // Pads the first child of the content frame, which is the inflated layout root, so it sits
        // below the status bar; a value of 0 or less skips this.
        if (statusBarHeight > 0) {
            window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).setPadding(0, statusBarHeight, 0, 0)
        }
        findViewById<ImageView>(R.id.ivLeft).setOnClickListener(this)
        findViewById<Button>(R.id.btnRight).setOnClickListener(this)
        if (null != cropParams) {
            // For example, ratioX 16 and ratioY 9 give a 16:9 frame, while ratioX 0 falls back to
            // 1:1.
            if (cropParams!!.ratioX > 0 && cropParams!!.ratioY > 0) {
                findViewById<CropImageView>(R.id.cropImageView).setCustomRatio(cropParams!!.ratioX, cropParams!!.ratioY)
            } else {
                findViewById<CropImageView>(R.id.cropImageView).setCustomRatio(DEFAULT_RATIO_X, DEFAULT_RATIO_Y)
            }
            // Output is always JPEG on this branch; the no-params branch leaves the view's own
            // format.
            findViewById<CropImageView>(R.id.cropImageView).setCompressFormat(Bitmap.CompressFormat.JPEG)
            // For example, a quality of 0 or 101 becomes 80, while 100 is kept.
            if (1 > cropParams!!.compressQuality || 100 < cropParams!!.compressQuality) {
                findViewById<CropImageView>(R.id.cropImageView).setCompressQuality(DEFAULT_CROP_COMPRESS_QUALITY)
            } else {
                findViewById<CropImageView>(R.id.cropImageView).setCompressQuality(cropParams!!.compressQuality)
            }
            // For example, 800 by 0 fails the check and the output is capped at 400x400.
            if (cropParams!!.outputMaxWidth > 0 && cropParams!!.outputMaxHeight > 0) {
                findViewById<CropImageView>(R.id.cropImageView).setOutputMaxSize(cropParams!!.outputMaxWidth, cropParams!!.outputMaxHeight)
            } else {
                findViewById<CropImageView>(R.id.cropImageView).setOutputMaxSize(DEFAULT_MAX_OUTPUT_WIDTH, DEFAULT_MAX_OUTPUT_HEIGHT)
            }
            findViewById<CropImageView>(R.id.cropImageView).setCropMode(cropParams!!.cropMode)
        } else {
            // Without params the defaults are a 1:1 ratio, quality 80, a 400x400 cap and free crop
            // mode.
            findViewById<CropImageView>(R.id.cropImageView).setCustomRatio(DEFAULT_RATIO_X, DEFAULT_RATIO_Y)
            findViewById<CropImageView>(R.id.cropImageView).setCompressQuality(DEFAULT_CROP_COMPRESS_QUALITY)
            findViewById<CropImageView>(R.id.cropImageView).setOutputMaxSize(DEFAULT_MAX_OUTPUT_WIDTH, DEFAULT_MAX_OUTPUT_HEIGHT)
            findViewById<CropImageView>(R.id.cropImageView).setCropMode(CropImageView.CropMode.FREE)
        }
        // The load result comes back through loadCallback, which leads to onLoadSuccess or
        // onError.
        findViewById<CropImageView>(R.id.cropImageView).startLoad(sourceUri, loadCallback)
    }

    /**
     * The default implementation rethrows, so a missing Uri or any load, crop or save failure ends
     * in an exception unless a subclass overrides this.
     */
    protected open fun onError(throwable: Throwable) {
        throw throwable
    }

    override fun onClick(v: View?) {
        // Matches the clicked view against fresh lookups of the two toolbar views.
        if (v == findViewById<ImageView>(R.id.ivLeft)) {
            finish()
        } else if (v == findViewById<Button>(R.id.btnRight)) {
            // Crops and then writes to saveUri; cropCallback and saveCallback receive the two
            // stages in turn.
            findViewById<CropImageView>(R.id.cropImageView).startCrop(saveUri, cropCallback, saveCallback)
        }
    }

    protected open fun onLoadSuccess() {

    }

    /**
     * Return true to take over the cropped bitmap and stop it from being shown in the view.
     */
    protected open fun onCropSuccess(cropped: Bitmap): Boolean {
        return false
    }

    /**
     * Return true to stop the default setResult and finish.
     */
    protected open fun onSaveSuccess(outputUri: Uri): Boolean {
        return false
    }

    companion object {
        private const val TAG = "ImageCropActivity"
        private const val EXTRA_PARAMS = "params"
        private const val EXTRA_SOURCE_URI = "source_uri"
        private const val EXTRA_SAVE_URI = "save_uri"
        /**
         * Holds the same string as EXTRA_SAVE_URI, but it is read from the result intent, not the
         * launch intent.
         */
        const val RESULT_SAVE_URI = "save_uri"
        private const val DEFAULT_RATIO_X = 1
        private const val DEFAULT_RATIO_Y = 1
        private const val DEFAULT_MAX_OUTPUT_WIDTH = 400
        private const val DEFAULT_MAX_OUTPUT_HEIGHT = 400
        private const val DEFAULT_CROP_COMPRESS_QUALITY = 80

        /**
         * None of these helpers sets EXTRA_STATUS_BAR_HEIGHT; callers that need the padding should
         * use buildIntent and add that extra themselves.
         */
        @JvmStatic
        fun showForResult(activity: Activity, sourceUri: Uri, saveUri: Uri, cropParams: CropParams, requestCode: Int) {
            val intent = Intent(activity, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri)
            intent.putExtra(EXTRA_SAVE_URI, saveUri)
            intent.putExtra(EXTRA_PARAMS, cropParams)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Returns the launch intent without starting it, so the caller can add extras or choose
         * how to launch it.
         */
        @JvmStatic
        fun buildIntent(activity: Activity, sourceUri: Uri, saveUri: Uri, cropParams: CropParams): Intent {
            val intent = Intent(activity, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri)
            intent.putExtra(EXTRA_SAVE_URI, saveUri)
            intent.putExtra(EXTRA_PARAMS, cropParams)
            return intent
        }

        @JvmStatic
        fun showForResult(fragment: androidx.fragment.app.Fragment, sourceUri: Uri, saveUri: Uri, cropParams: CropParams, requestCode: Int) {
            val intent = Intent(fragment.context, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri)
            intent.putExtra(EXTRA_SAVE_URI, saveUri)
            intent.putExtra(EXTRA_PARAMS, cropParams)
            fragment.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun buildIntent(fragment: androidx.fragment.app.Fragment, sourceUri: Uri, saveUri: Uri, cropParams: CropParams): Intent {
            val intent = Intent(fragment.context, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri)
            intent.putExtra(EXTRA_SAVE_URI, saveUri)
            intent.putExtra(EXTRA_PARAMS, cropParams)
            return intent
        }

        @JvmStatic
        fun showForResult(fragment: Fragment, sourceUri: Uri, saveUri: Uri, cropParams: CropParams, requestCode: Int) {
            val intent = Intent(fragment.activity, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri)
            intent.putExtra(EXTRA_SAVE_URI, saveUri)
            intent.putExtra(EXTRA_PARAMS, cropParams)
            fragment.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun buildIntent(fragment: Fragment, sourceUri: Uri, saveUri: Uri, cropParams: CropParams): Intent {
            val intent = Intent(fragment.activity, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri)
            intent.putExtra(EXTRA_SAVE_URI, saveUri)
            intent.putExtra(EXTRA_PARAMS, cropParams)
            return intent
        }

        /**
         * 注意:非全面屏必须在intent设置状态栏高度，否则会和状态栏重叠
         */
        const val EXTRA_STATUS_BAR_HEIGHT = "status_bar_height"
    }
}
