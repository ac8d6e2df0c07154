package com.dratevio.school.common.image

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.arcns.glide.grogress.loadWithProgress
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.base.AppActivityManager
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.utils.ToastUtil
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.DensityUtils
import com.dratevio.school.utils.ImageSaveUtils
import com.dratevio.school.utils.SDCardUtils
import com.yanzhenjie.permission.PermissionInterceptor

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.Serializable

import timber.log.Timber

class ImagePagerActivity : AppCompatActivity(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Shows the 1-based page number and the total joined by File.separator, which is "/" on
     * Android.
     */
    private var tvPage: TextView? = null
    /**
     * Stays null when the intent has no URL list, so every read goes through a null check or
     * getOrNull.
     */
    private var imgUrls: ArrayList<String>? = null
    /**
     * Holds one indicator dot per URL, built by addGuideView, so dot i belongs to page i.
     */
    private val guideViewList: MutableList<View> = ArrayList()

    // 启动位置
    private var startPos: Int = 0
    /**
     * Index of the page on screen; onClick uses it to pick which URL to save, so it must follow
     * onPageSelected.
     */
    private var currentPos: Int = 0
    private var showSaveButton: Boolean = false
    private var supportLongClick = false
    /**
     * Read from the intent extra and handed to ImageAdapter.setImageSize.
     */
    var imageSize: ImageSize? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers with the app's activity stack; onDestroy pops it again.
        AppActivityManager.getInstance().pushActivity(this@ImagePagerActivity)
        setContentView(R.layout.activity_imagepager)

        tvPage = findViewById(R.id.tv_page)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        val guideGroup = findViewById<LinearLayout>(R.id.guideGroup)
        val ivDownload = findViewById<View>(R.id.iv_download)
        ivDownload.setOnClickListener(this@ImagePagerActivity)

        // Must run before the adapter is built, because setData and setImageSize read the fields
        // it fills.
        getIntentData()

        val adapter = ImageAdapter(this@ImagePagerActivity)
        // A null list is ignored, so the adapter keeps its empty list and shows zero pages.
        adapter.setData(imgUrls)
        adapter.setImageSize(imageSize)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Keeps currentPos, the download button, the dots and the counter in step with the
            // page the user lands on.
            override fun onPageSelected(position: Int) {
                currentPos = position

                imgUrls?.get(position)?.let {
                    if (it.contains("file://") || !showSaveButton) {
                        ivDownload.visibility = View.GONE
                    } else {
                        ivDownload.visibility = View.VISIBLE
                    }
                }
                // Only the dot whose index equals the new position stays selected.
                guideViewList.apply {
                    for (i in 0 until size) {
                        val guideView = this[i]
                        guideView.isSelected = i == position
                    }
                }
                if (imgUrls != null) {
                    // Position 2 of 5 URLs gives "3/5".
                    tvPage?.text = ((position + 1).toString() + File.separator + imgUrls?.size)
                }
            }
        })
        // The counter and button state for the start page are set explicitly below instead of
        // relying on the page listener.
        viewPager.currentItem = startPos
        addGuideView(guideGroup, startPos, imgUrls)
        //保存按钮
        ivDownload.visibility = if (showSaveButton) View.VISIBLE else View.GONE
        if (imgUrls != null) {
            tvPage?.text = ((startPos + 1).toString() + File.separator + imgUrls?.size)
        }
        // This per-URL check overrides the plain flag above, so a local start image never shows
        // the save button.
        imgUrls?.getOrNull(startPos)?.let {
            if (it.contains("file://") || !showSaveButton) {
                ivDownload.visibility = View.GONE
            } else {
                ivDownload.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Pops from the activity stack before the framework tears the activity down.
     */
    override fun onDestroy() {
        AppActivityManager.getInstance().pop(this@ImagePagerActivity)
        super.onDestroy()
    }

    /**
     * Only a negative currentPos is clamped to 0; startPos keeps the raw value, e.g. -2 gives
     * startPos -2 and currentPos 0.
     */
    private fun getIntentData() {
        val intent = intent
        if (intent != null) {
            startPos = intent.getIntExtra(INTENT_POSITION, 0)
            currentPos = startPos
            if (currentPos < 0) {
                currentPos = 0
            }
            imgUrls = intent.getStringArrayListExtra(INTENT_IMAGE_URLS)
            // Yields null when the caller did not set a size.
            imageSize = intent.getSerializableExtra(INTENT_IMAGE_SIZE) as ImageSize?
            // 显示保存按钮，默认为true
            showSaveButton = intent.getBooleanExtra(INTENT_SHOW_SAVE_BUTTON, true)
            // 是否支持长按
            supportLongClick = intent.getBooleanExtra(INTENT_SUPPORT_LONG_CLICK, false)
        }
    }

    /**
     * Serializable so it can travel as an Intent extra; the constructor values are copied into
     * mutable properties by init.
     */
    class ImageSize(width: Int, height: Int) : Serializable {
        var width: Int = 0
        var height: Int = 0

        init {
            this.width = width
            this.height = height
        }
    }


    /**
     * 引导页
     *
     * @param guideGroup
     * @param startPos
     * @param imgUrls
     */
    private fun addGuideView(
        guideGroup: LinearLayout,
        startPos: Int,
        imgUrls: ArrayList<String>?
    ) {
        // With no URLs, no dots are created.
        if (imgUrls == null || imgUrls.size <= 0) {
            return
        }
        // Clearing keeps the list indexes aligned with page indexes when dots are rebuilt.
        guideViewList.clear()
        val context: Context = this
        // 创建底部指示器(小圆点)
        val width: Int = DensityUtils.dp2px(context, 6f)
        var size = imgUrls.size
        var i = 0
        while (i < size) {
            // 循环加入底部圆点
            val view = View(context)
            view.setBackgroundResource(R.drawable.selector_guide_bg)
            // Marks the dot for the start page before any page-change callback has fired.
            view.isSelected = i == startPos
            val params = LinearLayout.LayoutParams(width, width)
            // The 10 here is a raw pixel left margin, not dp.
            params.setMargins(10, 0, 0, 0)
            guideGroup.addView(view, params)
            guideViewList.add(view)
            ++i
        }
    }

    /**
     * 图片加载适配器
     */
    private inner class ImageAdapter(private val context: Context) : PagerAdapter() {
        /**
         * Starts empty so getCount is 0 until setData supplies a non-null list.
         */
        private var data: List<String?>? = ArrayList()
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var imageSize: ImageSize? = null

        /**
         * A null argument leaves the previous list in place.
         */
        fun setData(data: List<String?>?) {
            if (data != null) {
                this.data = data
            }
        }

        fun setImageSize(imageSize: ImageSize?) {
            this.imageSize = imageSize
        }

        // viewpager中的组件数量
        override fun getCount(): Int {
            return if (data != null) data!!.size else 0
        }

        /**
         * Inflates one page, wires taps and long presses to the activity, then loads the image
         * either from a local path or through Glide.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageLayout: View = inflater.inflate(R.layout.item_pager_image, container, false)

            val image: SubsamplingScaleImageView = imageLayout.findViewById(R.id.image)
            val progressBar: ProgressBar = imageLayout.findViewById(R.id.image_progress)
            val progressTxt: TextView = imageLayout.findViewById(R.id.image_progress_txt)

            // transitionName exists only from API 21 (Lollipop), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image.transitionName = getString(R.string.transition_image_detail)
            }

            if (supportLongClick) {
                image.setOnLongClickListener(this@ImagePagerActivity)
            }

            // A tap on the image closes the viewer; the context is the activity because the
            // adapter is built with it.
            image.setOnClickListener { (context as Activity).finish() }
            // A missing entry becomes an empty string.
            val imageUrl: String = data?.get(position) ?: ""
            if (!TextUtils.isEmpty(imageUrl)) {
                if (imageUrl?.contains("file://") == true) {
                    image.setMaxScale(10F)
                    image.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
                    image.setImage(ImageSource.uri(imageUrl.replace("file://", "")))
                } else {
                    // Downloads the original bytes to a file, with progress keyed by URL drawn
                    // into this page's bar and text. The memory cache is skipped and only source
                    // DATA is cached on disk. The file path then goes to the view, which decodes
                    // it in tiles.
                    Glide.with(this@ImagePagerActivity)
                        .download(imageUrl)
                        .loadWithProgress(
                            activity = this@ImagePagerActivity,
                            key = imageUrl,
                            lifecycle = this@ImagePagerActivity,
                            progressBar = progressBar,
                            text = progressTxt,
                        )
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.mipmap.ic_placeholder)
                        .into(object : SimpleTarget<File>() {
                            override fun onResourceReady(
                                resource: File,
                                transition: Transition<in File>?
                            ) {
                                image.setMaxScale(10F)
                                image.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
                                image.setImage(ImageSource.uri(resource.absolutePath))
                            }
                        })
                }
                // Index 0 puts the page first among the container's children; isViewFromObject
                // matches pages by identity, so order does not matter.
                container.addView(imageLayout, 0)
            }
            return imageLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The object is the layout returned by instantiateItem, so it can be removed directly.
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        }

        /**
         * No adapter state is kept across recreation.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }

    /**
     * Returning true consumes the long press, so no tap follows it and the viewer is not closed.
     */
    override fun onLongClick(view: View): Boolean {
        return true
    }

    /**
     * Only the download button acts; without an SD card it shows a toast instead of saving.
     */
    override fun onClick(v: View) {
        val id: Int = v.id
        if (R.id.iv_download == id) {
            if (SDCardUtils.isSDCardEnable()) {
                imgUrls?.getOrNull(currentPos)?.let { imageSave(v.context, it) }
            } else {
                ToastUtil.showShort(context = applicationContext, resId = R.string.common_str_no_sdcard)
            }
        }
    }

    /**
     * CheckResult is suppressed because the subscription is not stored; its lifetime comes from
     * RxHelper.bindLifeCycle.
     */
    @SuppressLint("CheckResult")
    private fun imageSave(context: Context, urlPath: String) {
        // Saving starts only from onGranted, after the storage permission group is granted.
        XXPermissions.with(context)
            .permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // The map runs on the IO scheduler and names the file "img_<millis>.jpg". A
                    // null return becomes "" because RxJava 2 cannot emit null.
                    Observable.just(urlPath)
                        .compose(RxHelper.bindLifeCycle(context))
                        .subscribeOn(Schedulers.io()) // 开启IO线程，并持有订阅
                        .map { path: String ->
                            ImageSaveUtils.saveImage(
                                context,
                                path,
                                "img_" + System.currentTimeMillis() + ".jpg"
                            ) ?: ""
                        }
                        .observeOn(AndroidSchedulers.mainThread()) // 转换回调到主线程
                        .subscribe({ result ->
                            var msg: String = result.toString()
                            // An empty result (null when the image can't be read) is reported with
                            // the save-error text; a thrown error is only logged and shows no toast.
                            if (TextUtils.isEmpty(result)) {
                                msg = context.getString(R.string.text_save_error)
                            }
                            toastDefault(context, msg)
                        }) { throwable ->
                            Timber.tag(TAG).e(throwable)
                        }
                }

                // A denial only runs the callback's default handling; nothing is saved.
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                }
            })
    }

    /**
     * Defaults: empty URL list, position 0, save button shown, long press off, no bundle.
     */
    class Builder() {
        private var imageUrls: List<String>? = ArrayList()
        private var position = 0
        private var showSaveButton = true
        private var imageSize: ImageSize? = null
        private var supportLongClick = false
        var bundle: Bundle? = null

        /**
         * The list is copied into an ArrayList because putStringArrayListExtra requires one; a
         * null list becomes an empty one.
         */
        fun buildIntent(context: Context): Intent {
            val intent = Intent(
                context, ImagePagerActivity::class.java
            )
            intent.putStringArrayListExtra(
                INTENT_IMAGE_URLS,
                ArrayList<String>(imageUrls ?: ArrayList<String>())
            )
            intent.putExtra(INTENT_POSITION, position)
            intent.putExtra(INTENT_IMAGE_SIZE, imageSize)
            intent.putExtra(INTENT_SHOW_SAVE_BUTTON, showSaveButton)
            intent.putExtra(INTENT_SUPPORT_LONG_CLICK, supportLongClick)
            // The bundle is added as an extra only when set; startImagePagerActivity also passes
            // it as the launch options.
            if (bundle != null) {
                intent.putExtra(INTENT_BUNDLE, bundle)
            }
            return intent
        }

        fun setImageUrls(imageUrls: List<String>?): Builder {
            this.imageUrls = imageUrls
            return this
        }

        fun setPosition(position: Int): Builder {
            this.position = position
            return this
        }

        fun setImageSize(imageSize: ImageSize?): Builder {
            this.imageSize = imageSize
            return this
        }

        fun setShowSaveButton(showSaveButton: Boolean): Builder {
            this.showSaveButton = showSaveButton
            return this
        }

        fun setSupportLongClick(supportLongClick: Boolean): Builder {
            this.supportLongClick = supportLongClick
            return this
        }

        fun setBundle(bundle: Bundle?): Builder {
            this.bundle = bundle
            return this
        }
    }

    companion object {
        private const val TAG = "ImagePagerActivity"
        /**
         * These keys must match between Builder.buildIntent and getIntentData.
         */
        const val INTENT_POSITION = "position"
        const val INTENT_IMAGE_URLS = "imgurls"
        const val INTENT_IMAGE_SIZE = "imagesize"
        const val INTENT_SHOW_SAVE_BUTTON: String = "show_save_button"
        const val INTENT_SUPPORT_LONG_CLICK = "support_long_click"
        const val INTENT_BUNDLE = "bundle"
        const val RC_DOWNLOAD: Int = 0x3FFFFFFF
        /**
         * Builds the intent from the builder and starts it with builder.bundle as the options
         * Bundle.
         */
        fun startImagePagerActivity(builder: Builder, context: Context) {
            ActivityCompat.startActivity(context, builder.buildIntent(context), builder.bundle)
        }
    }
}
