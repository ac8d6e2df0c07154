/*
 * Same MVP wiring as BaseMVPActivity, but bound to the fragment's view lifecycle instead of the
 * fragment's. The presenter is created and attached in onCreateView, after BaseFragment has built
 * the view. It is detached in onDestroyView. There is no initData hook, so subclasses start their
 * work elsewhere.
 */
package com.dortaria.android.library.base.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dortaria.android.library.base.BaseFragment

abstract class BaseMVPFragment<P : IPresenter<V>, V : IView> : BaseFragment(), IView {

    protected lateinit var presenter: P

    override fun hideLoading() {
        dismissLoadingDialog()
    }

    override fun hideLoadingAfterError() {
        dismissLoadingDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        presenter = createPresenter()
        // Runs on every onCreateView, so a fragment whose view is rebuilt, for example after
        // returning from the back stack, gets a new presenter.
        presenter.attachView(this as V)
        return view
    }

    override fun onDestroyView() {
        presenter.detachView()
        // Detaching before super dismisses any loading dialog while the fragment can still reach
        // it.
        super.onDestroyView()
    }

    override fun loading(id: Int, message: String) {
        showLoadingDialog(message, id)
    }

    override fun loadingProgress(id: Int, message: String, progress: Int) {

    }

    abstract fun createPresenter(): P

    override fun self(): BaseMVPFragment<P, V> {
        return this
    }
}
