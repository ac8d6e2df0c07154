/*
 * Base activity for MVP screens: onCreate builds the presenter with createPresenter, attaches this
 * activity as its view, then calls initData, and onDestroy detaches it again. Loading calls from
 * the presenter go to BaseActivity's dialog helpers.
 */
package com.dratevio.school.base.mvp

import android.os.Bundle
import com.dratevio.school.base.BaseActivity

abstract class BaseMVPActivity<P : IPresenter<V>, V : IView> :
    BaseActivity(), IView {
    protected lateinit var presenter: P

    override fun getSelf(): BaseMVPActivity<P, V> {
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        presenter.attachView(this as V)
        // initData runs after attachView, so requests started here already have a view to report
        // to.
        initData()
    }

    /**
     * 自定义网络请求视图
     */
    abstract fun createPresenter(): P

    /**
     * 请在此方法中请求数据
     */
    abstract fun initData()

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onDetachView() {
        dismissLoadingDialog()
    }

    override fun loading(drawableResId: Int, message: String) {
        showLoadingDialog(message, drawableResId)
    }

    override fun loading(drawableResId: Int, message: String, progress: Int) {
        // TODO: 后边添加进度动画
    }

    override fun dismissLoading() {
        dismissLoadingDialog()
    }
}
