/*
 * Ties an MVP presenter to the activity lifecycle. onCreate builds the presenter through
 * createPresenter, attaches this activity as its view and then calls initData. onDestroy detaches
 * the presenter again. Loading requests from the presenter go to the inherited loading dialog.
 */
package com.dortaria.android.library.base.mvp

import android.os.Bundle
import com.dortaria.android.library.base.BaseActivity

abstract class BaseMVPActivity<P : IPresenter<V>, V : IView> : BaseActivity(), IView {

    protected lateinit var presenter: P

    override fun hideLoading() {
        dismissLoadingDialog()
    }

    override fun hideLoadingAfterError() {
        dismissLoadingDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        // The view is attached before initData, so presenter calls made from initData already
        // reach this activity.
        presenter.attachView(this as V)
        initData()
    }

    override fun onDestroy() {
        // Detaching before super lets detachView's final hideLoadingAfterError call reach the
        // activity while it is still alive.
        presenter.detachView()
        super.onDestroy()
    }

    override fun loading(id: Int, message: String) {
        showLoadingDialog(message, id)
    }

    override fun loadingProgress(id: Int, message: String, progress: Int) {

    }

    abstract fun createPresenter(): P

    abstract fun initData()

    override fun self(): BaseMVPActivity<P, V> {
        return this
    }
}
