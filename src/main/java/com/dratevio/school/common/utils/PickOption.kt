package com.dratevio.school.common.utils

import com.luck.picture.lib.entity.LocalMedia

/**
 * Value holder filled by PickOptionBuilder.build(). Its defaults differ from the builder's
 * (showGif false vs true, cropCompressQuality 100 vs 20), so an instance created directly behaves
 * differently from a built one.
 */
class PickOption {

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
    var showGif = false
    var minimumCompressSize = 100 // minimum compressed picture size

    /**
     * 裁剪图片的质量
     */
    var cropCompressQuality = 100 // The quality of the cropped picture
    /**
     * 原图的质量
     */
    var compressQuality = 20
    var enableClickSound = false
    var isWithVideoImage = false
    /**
     * video recording quality 0 or 1
     */
    var videoQuality = 1
    /**
     * Maximum number of videos to select
     */
    var maxVideoNum = 1

    /**
     * Maximum video length on selection，单位秒
     */
    var videoMaxSecond = Int.MAX_VALUE

    /**
     * Crop shape: "circle" dims all but a circle, "free" lets the crop frame be resized; any other
     * value keeps the 1:1 square.
     */
    var cropShape = "square"
}
