/*
 * Opens the PictureSelector gallery configured from a PickOption and builds its dark look. pick
 * maps the option onto the selector's builder chain, then starts CustomPictureSelectorActivity for
 * a result with the caller's request code. The launch goes through the fragment when one is given,
 * otherwise through the activity. getDefaultStyle supplies the colors and icons used during that
 * configuration, and other callers may reuse it.
 */
package com.dratevio.school.common.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.style.PictureParameterStyle
import com.luck.picture.lib.style.PictureWindowAnimationStyle
import com.dratevio.school.common.R
import com.dratevio.school.picture.CustomPictureSelectorActivity

import kotlin.jvm.JvmStatic

object ImagePicker {

    /**
     * Call from the thread that can start activities. The chosen media come back through
     * onActivityResult with requestCode, on the fragment if one was passed, otherwise on the
     * activity.
     */
    @JvmStatic
    fun pick(activity: Activity, option: PickOption, requestCode: Int, fragment: Fragment? = null) {
        // Only the exact value "mixing" allows all media types; any other value limits the gallery
        // to images.
        val type = if (option.type == "mixing")
            PictureMimeType.ofAll()
        else
            PictureMimeType.ofImage()

        // The fragment decides both the selector's host and which component launches and receives
        // the result, but the Intent is always built with the activity as its context. In the
        // chain below, option.single picks single or multiple mode, and selectedMedias are passed
        // in so earlier picks appear selected. An Int.MAX_VALUE videoMaxSecond is sent as 0, and
        // isEnableCrop is set twice with the same value.
        val selector = if (fragment == null)
            PictureSelector.create(activity)
        else
            PictureSelector.create(fragment)

        // Thumbnails in the grid load at 160x160, and crops are a 1:1 square (a circle or a free
        // frame where the option's crop shape asks) with rotation off and scaling on.
        selector.openGallery(type)
            .imageEngine(GlideEngine.createGlideEngine())
            .isWithVideoImage(option.isWithVideoImage)
            .maxSelectNum(option.maxSelectNum)
            .minSelectNum(option.minSelectNum)
            .maxVideoSelectNum(option.maxVideoNum)
            .selectionMode(if (option.single) PictureConfig.SINGLE else PictureConfig.MULTIPLE)
            .isPreviewImage(option.enablePreviewImage)
            .isPreviewVideo(option.enablePreviewVideo)
            .isCamera(option.showCamera)
            .isEnableCrop(option.enableCrop)
            .isCompress(option.enableCompress)
            .compressQuality(option.compressQuality)
            .hideBottomControls(true)
            .isGif(option.showGif)
            .isOpenClickSound(option.enableClickSound)
            .selectionData(option.selectedMedias)
            .isPreviewEggs(true)
            .minimumCompressSize(option.minimumCompressSize)
            .rotateEnabled(false)
            .isEnableCrop(option.enableCrop)
            .scaleEnabled(true)
            .videoQuality(option.videoQuality)
            .setPictureStyle(getDefaultStyle(activity))
            .withAspectRatio(1, 1)
            .circleDimmedLayer(option.cropShape == "circle")
            .freeStyleCropEnabled(option.cropShape == "free")
            .videoMaxSecond(if (option.videoMaxSecond != Int.MAX_VALUE) option.videoMaxSecond else 0)
            .setPictureWindowAnimationStyle(
                PictureWindowAnimationStyle(
                    R.anim.picture_anim_up_in,
                    R.anim.picture_anim_down_out
                )
            )
        // 使用自定义的选择页面打开
        if (fragment == null)
            // The Intent carries no extras, so none of the settings above travel with it.
            activity.startActivityForResult(Intent(activity, CustomPictureSelectorActivity::class.java), requestCode)
        else
            fragment.startActivityForResult(Intent(activity, CustomPictureSelectorActivity::class.java), requestCode)
    }

    /**
     * Builds a new style on each call with dark gray status, title and navigation bars, a black
     * container and grey bottom bars. The preview and complete labels use the primary color when
     * enabled and white when disabled. Numbered check marks and the completed-count style stay
     * off, and status bar font colors are not switched.
     */
    @JvmStatic
    fun getDefaultStyle(context: Context) = PictureParameterStyle().apply {
        // 是否改变状态栏字体颜色(黑白切换)
        isChangeStatusBarFontColor = false
        // 是否开启右下角已完成(0/9)风格
        isOpenCompletedNumStyle = false
        // 是否开启类似QQ 相册带数字选择风格
        isOpenCheckNumStyle = false
        // 相册状态栏背景色
        pictureStatusBarColor = Color.parseColor("#393a3e")
        // 相册列表标题栏背景色
        pictureTitleBarBackgroundColor = Color.parseColor("#393a3e")
        // 相册父容器背景色
        pictureContainerBackgroundColor = ContextCompat.getColor(context, R.color.picture_color_black)
        // 相册列表标题栏右侧上拉箭头
        pictureTitleUpResId = R.drawable.picture_icon_arrow_up
        // 相册列表标题栏右侧下拉箭头
        pictureTitleDownResId = R.drawable.picture_icon_arrow_down
        // 相册文件夹列表选中圆点
        pictureFolderCheckedDotStyle = R.drawable.picture_color_primary
        // 相册返回箭头
        pictureLeftBackIcon = R.drawable.picture_icon_back
        // 标题文字颜色
        pictureTitleTextColor = ContextCompat.getColor(context, R.color.picture_color_white)
        // 相册右侧取消按钮颜色
        pictureCancelTextColor = ContextCompat.getColor(context, R.color.picture_color_white)
        // 选择框勾选样式
        pictureCheckedStyle = R.drawable.custom_picture_checkbox_selector
        // 相册列表底部背景色
        pictureBottomBgColor = ContextCompat.getColor(context, R.color.picture_color_grey)
        // 已选数量圆点背景样式
        pictureCheckNumBgStyle = R.drawable.picture_num_primary
        // 相册列表底下预览文字色值(预览按钮可点击时的色值)
        picturePreviewTextColor = ContextCompat.getColor(context, R.color.colorPrimary)
        // 相册列表底下不可预览文字色值(预览按钮不可点击时的色值)
        pictureUnPreviewTextColor = ContextCompat.getColor(context, R.color.picture_color_white)
        // 相册列表底下完成文字色值(按钮可点击时的色值)
        pictureCompleteTextColor = ContextCompat.getColor(context, R.color.colorPrimary)
        // 相册列表底下不可完成文字色值(按钮不可点击时的色值)
        pictureUnCompleteTextColor = ContextCompat.getColor(context, R.color.picture_color_white)
        // 预览界面底部背景色
        picturePreviewBottomBgColor = ContextCompat.getColor(context, R.color.picture_color_grey)
        // 外部预览界面删除按钮样式
        pictureExternalPreviewDeleteStyle = R.drawable.picture_icon_delete
        // 原图复选框样式
        pictureOriginalControlStyle = R.drawable.picture_original_wechat_checkbox
        // 原图字体颜色
        pictureOriginalFontColor = ContextCompat.getColor(context, R.color.white)
        // 外部预览照片删除按钮是否显示
        pictureExternalPreviewGonePreviewDelete = true
        // 底部导航条色值
        pictureNavBarColor = Color.parseColor("#393a3e")
    }
}
