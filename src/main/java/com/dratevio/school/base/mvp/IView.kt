/*
 * Contract that presenters call back into: loading, progress, error and dismiss hooks, plus
 * onDetachView, which IPresenter.detachView invokes before it drops the view.
 */
package com.dratevio.school.base.mvp

interface IView {

    /**
     * 获取此接口的实现类
     */
    fun getSelf(): Any

    fun onDetachView()

    /**
     * 开启加载弹窗
     */
    fun loading(drawableResId: Int, message: String = "正在加载中…")

    /**
     * 开启带进度条的加载弹窗
     */
    fun loading(drawableResId: Int, message: String = "正在加载中…", progress: Int)

    /**
     * 加载错误
     */
    fun error(message: String)

    /**
     * 结束加载
     */
    fun dismissLoading()

}
