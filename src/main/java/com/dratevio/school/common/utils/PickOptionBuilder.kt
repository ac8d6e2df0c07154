/*
 * Gathers media picker settings through chained setters and copies them into a new PickOption when
 * build is called. Each setter writes one field and returns the same builder, so calls can come in
 * any order and a later call overrides an earlier one. The fields are public vars, so they can
 * also be assigned directly. build copies every field, so later builder changes don't reach an
 * option already built, though the selectedMedias list is shared by reference.
 */
package com.dratevio.school.common.utils

import com.luck.picture.lib.entity.LocalMedia

class PickOptionBuilder {

    /**
     * /** 是否单选 **/
     */
    var single = true
    /**
     * /** 最大选择数量 **/
     */
    var maxSelectNum = 9
    /**
     * /** 最小选择数量 **/
     */
    var minSelectNum = 1
    /**
     * /** 图片/视频 **/
     */
    var type = "image"
    /**
     * /** 已选择的图片 **/
     */
    var selectedMedias: List<LocalMedia>? = null
    /**
     * 是否预览图片
     */
    var enablePreviewImage = true
    /**
     * 是否预览视频
     */
    var enablePreviewVideo = true
    /**
     * 显示拍摄
     */
    var showCamera = false
    var enableCrop = false
    var enableCompress = true
    /**
     * Defaults to true, unlike PickOption's false; because build copies this field, built options
     * show GIFs unless showGif(false) is called.
     */
    var showGif = true
    var minimumCompressSize = 100 // minimum compressed picture size

    /**
     * The quality of the cropped picture
     */
    var cropCompressQuality = 20
    /**
     * The quality of the compressed picture
     */
    var compressQuality = 20
    var enableClickSound = false
    /**
     * video recording quality 0 or 1
     */
    var videoQuality = 1
    /**
     * Maximum number of videos to select
     */
    var maxVideoNum = 1

    /**
     * 是否可以同时选择照片和视频
     * */
    var isWithVideoImage = false
    /**
     * Maximum video length on selection，单位秒
     */
    var videoMaxSecond = Int.MAX_VALUE
    /**
     * Stored as given; PickOption's comment treats "circle" and "free" as special and any other
     * value as the 1:1 square.
     */
    var cropShape = "square"

    /**
     * No range check is made here or in the other numeric setters; the value is stored as passed.
     */
    fun videoMaxSecond(videoMaxSecond: Int): PickOptionBuilder {
        this.videoMaxSecond = videoMaxSecond
        return this
    }

    fun single(single: Boolean): PickOptionBuilder {
        this.single = single
        return this
    }

    /**
     * Not checked against minSelectNum, so a maximum below the minimum is kept as is.
     */
    fun maxSelectNum(maxValue: Int): PickOptionBuilder {
        maxSelectNum = maxValue
        return this
    }

    fun minSelectNum(minValue: Int): PickOptionBuilder {
        minSelectNum = minValue
        return this
    }

    /**
     * Only two strings can come from this setter: true gives "mixing", and false resets the type
     * to "image".
     */
    fun type(mixing: Boolean): PickOptionBuilder {
        type = if (mixing) "mixing" else "image"
        return this
    }

    /**
     * Keeps the caller's list itself, so changes the caller makes to that list later are seen by
     * the builder and by options built from it.
     */
    fun selectedMedias(list: List<LocalMedia>): PickOptionBuilder {
        selectedMedias = list
        return this
    }

    fun enablePreviewImage(enable: Boolean): PickOptionBuilder {
        enablePreviewImage = enable
        return this
    }

    fun enablePreviewVideo(enable: Boolean): PickOptionBuilder {
        enablePreviewVideo = enable
        return this
    }

    fun showCamera(show: Boolean): PickOptionBuilder {
        showCamera = show
        return this
    }

    fun enableCrop(enable: Boolean): PickOptionBuilder {
        enableCrop = enable
        return this
    }

    fun enableCompress(enable: Boolean): PickOptionBuilder {
        enableCompress = enable
        return this
    }

    fun showGif(show: Boolean): PickOptionBuilder {
        showGif = show
        return this
    }

    fun minimumCompressSize(size: Int): PickOptionBuilder {
        minimumCompressSize = size
        return this
    }

    fun cropCompressQuality(value: Int): PickOptionBuilder {
        cropCompressQuality = value
        return this
    }

    fun compressQuality(value: Int): PickOptionBuilder {
        compressQuality = value
        return this
    }

    fun enableClickSound(enable: Boolean): PickOptionBuilder {
        enableClickSound = enable
        return this
    }

    /**
     * Maps the flag onto videoQuality's 0/1 scale: true gives 1, the default, and false gives 0.
     */
    fun highVideoQuality(highQuality: Boolean): PickOptionBuilder {
        videoQuality = if (highQuality) 1 else 0
        return this
    }

    fun maxVideoNum(maxVideoNum: Int): PickOptionBuilder {
        this.maxVideoNum = maxVideoNum
        return this
    }

    fun isWithVideoImage(isWithVideoImage: Boolean): PickOptionBuilder {
        this.isWithVideoImage = isWithVideoImage
        return this
    }

    fun cropShape(cropShape: String): PickOptionBuilder {
        this.cropShape = cropShape
        return this
    }

    /**
     * Creates a fresh PickOption on each call, so one builder can produce several independent
     * options.
     */
    fun build(): PickOption {
        return PickOption().apply {
            single = this@PickOptionBuilder.single
            maxSelectNum = this@PickOptionBuilder.maxSelectNum
            minSelectNum = this@PickOptionBuilder.minSelectNum
            type = this@PickOptionBuilder.type
            selectedMedias = this@PickOptionBuilder.selectedMedias
            enablePreviewImage = this@PickOptionBuilder.enablePreviewImage
            enablePreviewVideo = this@PickOptionBuilder.enablePreviewVideo
            showCamera = this@PickOptionBuilder.showCamera
            enableCrop = this@PickOptionBuilder.enableCrop
            enableCompress = this@PickOptionBuilder.enableCompress
            showGif = this@PickOptionBuilder.showGif
            minimumCompressSize = this@PickOptionBuilder.minimumCompressSize
            // Replaces PickOption's own default of 100 with the builder's 20 unless
            // cropCompressQuality was called.
            cropCompressQuality = this@PickOptionBuilder.cropCompressQuality
            enableClickSound = this@PickOptionBuilder.enableClickSound
            videoQuality = this@PickOptionBuilder.videoQuality
            maxVideoNum = this@PickOptionBuilder.maxVideoNum
            videoMaxSecond = this@PickOptionBuilder.videoMaxSecond
            isWithVideoImage = this@PickOptionBuilder.isWithVideoImage
            compressQuality = this@PickOptionBuilder.compressQuality
            cropShape = this@PickOptionBuilder.cropShape
        }
    }
}
