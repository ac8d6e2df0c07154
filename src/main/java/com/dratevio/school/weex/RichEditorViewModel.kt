/*
 * Prepares media picked for a rich-text editor and rewrites the editor's HTML before it is used
 * elsewhere. handleSelectedMediaList turns each picked image or video into a map with realUrl,
 * type and url keys, drawing and caching a video cover on disk, then publishes the list.
 * handleContent appends an OSS resize query to qualifying img sources and turns each qualifying
 * video tag into an img tag whose src is a play-button placeholder from handleTempSrc. Both
 * handlers post true to loadStatusLiveData before their work and false after it, and wrap every
 * result in Event.
 */
package com.dratevio.school.weex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.luck.picture.lib.entity.LocalMedia
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.utils.ImageUtils
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.weex.utils.MD5Util
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RichEditorViewModel : ViewModel() {

    /**
     * Filled by handleSelectedMediaList with setValue, which is allowed because
     * viewModelScope.launch resumes on the main thread after withContext returns.
     */
    val selectedMedias: MutableLiveData<Event<ArrayList<Map<String, String>>>> = MutableLiveData()
    val loadStatusLiveData: MutableLiveData<Event<Boolean>> = MutableLiveData()
    /**
     * Receives the rewritten HTML from handleContent; posted because that work runs on an IO
     * thread.
     */
    val handleContentLiveData: MutableLiveData<Event<String>> = MutableLiveData()

    /**
     * 处理选择的媒体列表，整理图片信息并生成视频预览缩略图
     */
    fun handleSelectedMediaList(selectedMediaList: List<LocalMedia>) {
        // Posted before the coroutine starts, so the loading state appears before any file work
        // begins.
        loadStatusLiveData.postValue(Event(true))
        viewModelScope.launch {
            val mediaInfoList = arrayListOf<Map<String, String>>()
            // Media whose mimeType starts with neither "video" nor "image" are dropped, and the
            // output keeps the input order.
            selectedMediaList.forEach { media ->
                // 如果是视频文件
                if (media.mimeType.startsWith("video")) {
                    val videoInfo = mutableMapOf<String, String>()
                    videoInfo["realUrl"] = media.realPath
                    videoInfo["type"] = "video"
                    val coverImagePath = VideoUtils.getVideoCachePath(ContextHolder.getContext())
                    // 提取第一帧图片作为视频的预览
                    val file = File(coverImagePath)
                    if (!file.exists()) file.mkdirs()
                    withContext(Dispatchers.IO) {
                        val imagePath =
                            file.absolutePath + "/video_cover_" + MD5Util.getMd5String(media.realPath) + ".jpg"
                        val imageFile = File(imagePath)
                        if (!imageFile.exists()) {
                            val videoSize = VideoUtils.getVideoWidthAndHeight(media.realPath)
                            var w = videoSize[0]
                            var h = videoSize[1]
                            // Caps the width at 720 and keeps the aspect ratio, e.g. 1920x1080
                            // gives h = 720 / 1920 * 1080 = 405 and w = 720.
                            if (videoSize[0] > 720) {
                                h = (720.0f / w * h).toInt()
                                w = 720
                            }
                            var originBitmap = VideoUtils.decodeThumbBitmapForFile(media.realPath, w, h)
                            var videoPosterUrl = ""
                            // The poster is saved at quality 100 from an RGB_565 copy, before the
                            // play icon is drawn, so only the url image carries the icon.
                            if (originBitmap !== null) {
                                //  保存视频封面图
                                val imgPosterFile = ImageUtils.saveImage(
                                    originBitmap.copy(Bitmap.Config.RGB_565, true),
                                    imagePath.replace(".jpg", "_poster.jpg"),
                                    100
                                )
                                videoPosterUrl = imgPosterFile?.absolutePath?:""
                                videoInfo["poster"] = videoPosterUrl

                                // 在originBitmap上添加一个播放按钮图标
                                val canvas = Canvas(originBitmap)
                                var btnPlayerIcon = ContextHolder.getContext().assets!!.open("ic_rich_video_player_btn.png").use {
                                    BitmapFactory.decodeStream(it)
                                }

                                // Scales the icon with the frame width relative to 720, e.g. a
                                // 360-wide frame halves the icon.
                                val scale: Float = (originBitmap.getWidth() / 720.0f)
                                btnPlayerIcon = Bitmap.createScaledBitmap(
                                    btnPlayerIcon,
                                    (btnPlayerIcon !!.width * scale).toInt(),
                                    (btnPlayerIcon !!.height * scale).toInt(),
                                    true
                                )
                                // Centers the icon by offsetting it by half the size difference on
                                // each axis.
                                canvas.drawBitmap(
                                    btnPlayerIcon!!,
                                    (originBitmap.width - btnPlayerIcon!!.width) / 2.0f,
                                    (originBitmap.height - btnPlayerIcon!!.height) / 2.0f,
                                    null
                                )
                            }

                            // 保存视频截屏图
                            val thumbnailFile = ImageUtils.saveImage(originBitmap, imagePath, 80)
                            // If saving returns null, url is set to an empty string rather than
                            // being left out.
                            videoInfo["url"] = thumbnailFile?.absolutePath ?: ""
                        } else {
                            videoInfo["url"] = imagePath
                        }
                    }
                    mediaInfoList.add(videoInfo)
                }
                // 如果是图片文件
                if (media.mimeType.startsWith("image")) {
                    val imageInfo = mutableMapOf<String, String>()
                    imageInfo["realUrl"] = media.realPath
                    imageInfo["type"] = "image"
                    imageInfo["url"] = media.compressPath
                    mediaInfoList.add(imageInfo)
                }
            }
            // The list is published first, then the loading flag is cleared.
            selectedMedias.value = Event(mediaInfoList)
            loadStatusLiveData.postValue(Event(false))
        }
    }

    /**
     * 处理富文本框生成的HTML：给OSS图片添加压缩参数，把视频标签转换为带封面的图片标签
     */
    fun handleContent(content: String) {
        loadStatusLiveData.postValue(Event(true))
        // Runs on Dispatchers.IO because it does regex work over the whole HTML and may touch
        // files.
        viewModelScope.launch(Dispatchers.IO) {
            // 处理图片
            var htmlContent = content
            // Matches whole img tags whose src is in double quotes.
            var pat = Pattern.compile("<img[^>]+src=[\"][^\"]+[\"][^>]*>")
            val matcher = pat.matcher(htmlContent)
            while (matcher.find()) {

                // The match stops before the closing quote and yields `src="path`. Replacing it
                // together with the closing quote adds the query inside. For example, `src="X"` becomes
                // `src="X?x-oss-process=image/resize,w_720,m_lfit"`.
                val pat1 = Pattern.compile("src=[\"][^\"]+[^\"]")
                val imgPathMatcher = pat1.matcher(matcher.group())

                if (imgPathMatcher.find()) {
                    // Leaves the bare URL, e.g. `src="X` becomes `X`.
                    val imgHttpPath = imgPathMatcher.group().replace("src=\"", "")
                    // Only remote OSS URLs without an existing x-oss-process query are changed, so
                    // running handleContent again on its own output adds no second query.
                    if (!imgHttpPath.contains("file://") && imgHttpPath.contains(Constants.BASE_OSS_URL) && !imgHttpPath.contains("x-oss-process=")) {
                        val imgPathMatcher2 = pat1.matcher(matcher.group())
                        if (imgPathMatcher2.find()) {
                            // String.replace changes every copy of this src in the HTML, so a
                            // later match of the same source finds nothing left to replace.
                            htmlContent = htmlContent.replace(imgPathMatcher2.group() + "\"", "src=\"$imgHttpPath?x-oss-process=image/resize,w_720,m_lfit\"")
                        }
                    }
                }
            }
            // 处理视频，视频标签在原始内容中查找
            pat = Pattern.compile("<(video)[^>]+src=[\"][^\"]+[\"][^>]*>(</video>|)")
            // Video tags are searched in the original content, but each replacement is applied to
            // htmlContent, which already holds the image changes.
            val matcherVideo = pat.matcher(content)
            var width = 0
            var height = 0
            var posterUrl = ""
            while (matcherVideo.find()) {
                // Each video starts with empty values, not the previous video's.
                width = 0
                height = 0
                posterUrl = ""
                val pat1 = Pattern.compile("src=[\"][^\"]+[^\"]")
                val videoMatcher = pat1.matcher(matcherVideo.group())
                // 跳过既不是本地文件也不是OSS地址的视频
                if (!videoMatcher.find() || videoMatcher.group().contains("file://") || videoMatcher.group()
                        .contains(Constants.BASE_OSS_URL)) {
                    // reset() is needed because the find in the condition already consumed the
                    // first src match.
                    if (videoMatcher.reset().find()) {
                        var videoPath = videoMatcher.group().replace("src=\"", "")
                        // Reads sizes from the comma-separated query after the last "?", e.g.
                        // "?width=1280,height=720" gives width 1280 and height 720.
                        val params = videoPath.substringAfterLast("?").split(",")
                        if (!params.isNullOrEmpty()) {
                            params.forEach() {
                                if (it.substringBeforeLast("=") == "width") {
                                    width = it.substringAfterLast("=").toInt()
                                } else if (it.substringBeforeLast("=") == "height") {
                                    height = it.substringAfterLast("=").toInt()
                                }
                            }
                        }
                        // For local files the real video size is read from the file and replaces
                        // any query values.
                        if (videoPath.contains("file://")) {
                            val videoSize = VideoUtils.getVideoWidthAndHeight(videoPath.replace("file://",""))
                            width = videoSize[0]
                            height = videoSize[1]
                        }
                    }
                    // Captures the poster value without its closing quote, as with src.
                    val posterPat = Pattern.compile("poster=[\"][^\"]+[^\"]")
                    val posterMatcher = posterPat.matcher(matcherVideo.group())
                    if (posterMatcher.find()) {
                        val posterPath = posterMatcher.group().replace("poster=\"", "")
                        posterUrl = posterPath
                    }

                    // Every "src" in the tag becomes "alt", so the video URL stays in the tag; the
                    // poster attribute is removed, the closing forms become "/>", and the poster
                    // is set as a CSS background with a placeholder src.
                    val targetImgTag =
                        matcherVideo.group().replace("src", "alt").replace(Regex("poster=[\"][^\"]*[\"]"),"")
                            .replace("<video", "<img")
                            .replace("controls=\"controls\"></video>", "/>")
                            .replace("controls></video>", "/>")
                            .replace(
                                "<img",
                                "<img style=\"background-size: 100%; background-image: url('$posterUrl')\" " + " src=\"${handleTempSrc(width, height)}\"",

                            )

                    // Replaces every identical copy of this video tag at once.
                    htmlContent = htmlContent.replace(matcherVideo.group(), targetImgTag)

                }
            }
            handleContentLiveData.postValue(Event(htmlContent))
            loadStatusLiveData.postValue(Event(false))
        }
    }

    /**
     * Returns a file URL for a transparent PNG the size of the video with a centered play icon,
     * cached per size; it falls back to the bundled empty cover when a dimension is zero or saving
     * fails.
     */
    private fun handleTempSrc(videoWidth: Int, videoHeight: Int): String {

        return if (videoWidth == 0 || videoHeight == 0) {
            "file:///android_asset/empty_video_cover.png"
        } else {
            var w = videoWidth
            var h = videoHeight
            // The same 720 cap as above, e.g. 1280x720 gives 720x405.
            if (videoWidth > 720) {
                h = (720.0f / w * h).toInt()
                w = 720
            }
            // 制作回显的video标签用的空替代图片
            val coverImagePath = VideoUtils.getVideoCachePath(ContextHolder.getContext())

            val file = File(coverImagePath)
            if (!file.exists()) file.mkdirs()
            val imagePath =
                file.absolutePath + "/video_cover_" + w + "_" + h + ".png"
            val imageFile = File(imagePath)
            if (imageFile.exists()) {
                "file://$imagePath"
            } else {
                // A new ARGB_8888 bitmap starts fully transparent, so the poster background shows
                // through around the icon.
                val originBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(originBitmap)
                val scale: Float = (w / 720.0f)
                var btnPlayerIcon = ContextHolder.getContext().assets!!.open("ic_rich_video_player_btn.png").use {
                    BitmapFactory.decodeStream(it)
                }
                btnPlayerIcon = Bitmap.createScaledBitmap(
                    btnPlayerIcon,
                    (btnPlayerIcon !!.width * scale).toInt(),
                    (btnPlayerIcon !!.height * scale).toInt(),
                    true
                )
                canvas.drawBitmap(
                    btnPlayerIcon!!,
                    (originBitmap.width - btnPlayerIcon!!.width) / 2.0f,
                    (originBitmap.height - btnPlayerIcon!!.height) / 2.0f,
                    null
                )

                // Saved as PNG so the transparency is kept.
                val thumbnailFile = ImageUtils.saveImagePNG(originBitmap, imagePath, 80)
                thumbnailFile?.let { "file://" + it.absolutePath } ?: "file:///android_asset/empty_video_cover.png"
            }
        }
    }
}
