/*
 * The calls a presenter can make on its view: show or hide loading, report errors, and reach the
 * concrete view through self.
 */
package com.dortaria.android.library.base.mvp

import androidx.annotation.DrawableRes
import androidx.annotation.IntRange

/**
 * BaseMVP模型中 IView接口
 *
 */
interface IView {

    fun loading(@DrawableRes id: Int, message: String = "正在加载中…")

    /**
     * @param progress 一般传递数字 0-100区间整数 进度
     *
     */
    fun loadingProgress(@DrawableRes id: Int, message: String = "正在加载中…", @IntRange(from = 0, to = 100) progress: Int)

    fun showError(message: String?)

    fun hideLoading()

    fun hideLoadingAfterError()

    /**
     * Declared as Any; BaseMVPActivity and BaseMVPFragment narrow it to their own type.
     */
    fun self(): Any
}
