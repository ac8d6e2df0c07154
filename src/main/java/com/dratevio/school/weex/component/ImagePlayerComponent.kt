/*
 * A Weex component that shows a full-screen, swipeable image viewer on black, with a page counter
 * and a download button. initComponentHostView builds the host FrameLayout and turns the status
 * bar black with light icons. It then calls initLayout to add the PhotoViewPager, the download
 * icon and the counter text. The Weex props originalImage, index and enableDownload feed the
 * adapter, the current page and the button's visibility. setImageUrls reapplies the last stored
 * index after replacing the list. The adapter's callback fires a "cancel" event and restores a
 * white status bar with dark icons. Download asks for storage permission, saves on an IO thread
 * and shows the result as a toast on the main thread.
 */
package com.dratevio.school.weex.component

import com.dortaria.android.library.widgets.PhotoViewPager
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.ImageSaveUtils
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer
import com.yanzhenjie.permission.PermissionInterceptor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import timber.log.Timber

class ImagePlayerComponent(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<View>(instance, parent, basicComponentData) {

    /**
     * These views are null until initComponentHostView runs. Prop setters use safe calls, so a
     * prop that arrives earlier is dropped rather than stored.
     */
    private var mFrameContainer: FrameLayout? = null
    private var mPhotoAdapter: PhotoAdapter? = null
    private var mViewpager: PhotoViewPager? = null
    private var mPageDetail: TextView? = null
    private var mSaveImg: ImageView? = null
    /**
     * Last page index set through setPage. setImageUrls reuses it so a new list opens on the same
     * page.
     */
    private var index: Int = 0


    override fun initComponentHostView(context: Context): View {
        val frameContainer = FrameLayout(context)
        mFrameContainer = frameContainer
        // Only applies when the host context is an Activity. Older API levels keep their status
        // bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (context as? Activity)?.window?.apply {
                statusBarColor = Color.BLACK //改变状态栏背景颜色
                var vis: Int =
                    decorView.systemUiVisibility //改变状态栏字体颜色(这是将字体设置成白色)
                // Clearing just this bit with and-inv keeps every other visibility flag as it was.
                vis = vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                decorView.systemUiVisibility = vis
            }
        }
        frameContainer.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.picture_color_black
            )
        )
        initLayout()
        return frameContainer
    }

    /**
     * If permission is denied, nothing is saved and no toast is shown.
     */
    private fun imageSave(context: Context, url: String) {
        XXPermissions.with(context)
            .permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {

                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // The map block reads url directly, not the emitted value.
                    Observable.just(url)
                        .compose(RxHelper.bindLifeCycle(context))
                        .subscribeOn(Schedulers.io())
                        .map {
                            // Data URIs are decoded from the text after the first comma. A URI
                            // without a comma throws inside map, and that throw reaches the error
                            // callback below.
                            if (url.startsWith("data:image")) {
                                // Base64解码
                                val imageBytes = Base64.decode(
                                    url.split(",")[1],
                                    Base64.DEFAULT
                                )
                                val bitmap =
                                    BitmapFactory.decodeByteArray(
                                        imageBytes,
                                        0,
                                        imageBytes.size
                                    )
                                ImageSaveUtils.saveBitmap(
                                    context,
                                    bitmap,
                                    "img_${System.currentTimeMillis()}.jpg"
                                )
                            } else {
                                ImageSaveUtils.saveImage(
                                    context,
                                    url,
                                    "img_${System.currentTimeMillis()}.jpg"
                                )
                            }
                        }.observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // An empty result is shown as "保存失败" (save failed). Otherwise the
                            // result text itself is shown.
                            context.toastDefault(
                                if (TextUtils.isEmpty(it)) "保存失败" else it.toString()
                            )
                        }, {
                            Timber.tag(TAG).e(it)
                            // The error is logged, and a toast appears only when the error carries
                            // a message.
                            it?.message?.let { it1 -> context.toastDefault(it1) }
                        })
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                }
            })
    }

    private fun initLayout() {
        mFrameContainer?.apply {
            // Inside apply, this is the FrameLayout's context, used for all child views below.
            val context = context
            val viewPager = PhotoViewPager(context)
            addView(
                viewPager,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // The callback handed to the adapter undoes the black status bar set in
            // initComponentHostView and tells the Weex side the viewer was cancelled.
            mPhotoAdapter = PhotoAdapter {
                fireEvent("cancel")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (viewPager.context as? Activity)?.window?.apply {
                        statusBarColor = Color.WHITE
                        var vis: Int =
                            decorView.systemUiVisibility //改变状态栏字体颜色(这是将字体设置成黑色)
                        vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        decorView.systemUiVisibility = vis
                    }
                }
            }

            viewPager.adapter = mPhotoAdapter

            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(index: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Shows a one-based position. Index 1 of 5 reads "2/5", because File.separator is
                // "/" on Android. setPage also sets the text after moving the pager.
                override fun onPageSelected(index: Int) {
                    mPageDetail?.text =
                        "${index + 1}${File.separator}${viewPager.adapter?.count}"
                }
            })
            mViewpager = viewPager

            val imageView = ImageView(context)
            imageView.setImageResource(R.mipmap.ic_image_download)
            imageView.setOnClickListener {
                // Saves the currently shown image, or index 0 if there is no pager. The click is
                // ignored when the adapter is missing or the entry's url is null.
                val adapter = mPhotoAdapter ?: return@setOnClickListener
                imageSave(
                    it.context,
                    adapter.imageUrls[mViewpager?.currentItem ?: 0].url ?: return@setOnClickListener
                )
            }
            // A 26dp icon pinned 50dp above the bottom edge and 35dp from the end edge. This puts
            // it level with the counter, which uses the same bottom margin.
            addView(imageView, FrameLayout.LayoutParams(
                ResourcesUtils.dpToPx(context, 26).toInt(),
                ResourcesUtils.dpToPx(context, 26).toInt()
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = ResourcesUtils.dpToPx(context, 50).toInt()
                rightMargin = ResourcesUtils.dpToPx(context, 35).toInt()
            })
            mSaveImg = imageView

            val textView = TextView(context)
            textView.setTextColor(Color.WHITE)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            addView(textView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = ResourcesUtils.dpToPx(context, 50).toInt()
            })
            mPageDetail = textView
        }
    }

    @WXComponentProp(name = "originalImage")
    fun setImageUrls(imageUrls: List<Option>) {
        mPhotoAdapter?.let {
            it.setImageUrls(imageUrls)
            setPage(index)
        }
    }

    @WXComponentProp(name = "index")
    fun setPage(index: Int) {
        mViewpager?.let {
            it.setCurrentItem(index, false)
            this.index = index
            val count = it.adapter?.count ?: 0
            if (count > 0) {
                mPageDetail?.text = "${it.currentItem + 1}${File.separator}$count"
            }
        }
    }

    @WXComponentProp(name = "enableDownload")
    fun enableDownload(isDownLoad: Boolean) {
        if (isDownLoad) {
            mSaveImg?.visibility = View.VISIBLE
        } else {
            mSaveImg?.visibility = View.GONE
        }
    }

    companion object {
        private const val TAG = "ImagePlayerComponent"
    }
}
