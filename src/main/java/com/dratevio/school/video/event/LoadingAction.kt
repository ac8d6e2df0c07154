/*
 * Names the step before the dialog; content holds its label string.
 */
package com.dratevio.school.video.event

/**
 * 用来标识 正式显示LoadingDialog之前的操作（压缩、上传）
 */
enum class LoadingAction(val content: String) {
    Compress("压缩"),
    Upload("上传")
}
