/*
 * Lists the kinds of loaded content, each with a label string.
 */
package com.dratevio.school.video.event

/**
 * 加载内容的类型（视频、图片）
 */
enum class LoadingType(val content: String) {
    Video("个视频 "),
    Picture("图片")
}
