/*
 * Carries one loading-status update as an immutable value. Only isLoading and percentage have no
 * default, so every call site must pass both.
 */
package com.dratevio.school.video.event

/**
 * 用来传递LoadingDialog加载状态,进度条,与加载页面提示
 */
data class LoadingMessageEvent(
    val videoFilePath: String? = null,
    val saveFilePath: String? = null,
    val dir: Int? = null,
    val success: Boolean? = null,
    val isLoading: Boolean?,
    val loadingAction: LoadingAction = LoadingAction.Upload,
    val loadingType: LoadingType = LoadingType.Picture,
    val percentage: String?,
    val totalRatio: String? = "",
    val isHidWaiting: Boolean = false
) {
    /**
     * Maps show, action, type and process onto the primary fields, and isUnzip onto isHidWaiting.
     * The file paths, dir and success stay null.
     */
    constructor(show: Boolean?, action: LoadingAction, type: LoadingType, process: String?, totalRatio: String? = "", isUnzip: Boolean = false) :
        this(isLoading = show, loadingAction = action, loadingType = type, percentage = process, totalRatio = totalRatio, isHidWaiting = isUnzip)
}
