/*
 * Fragment base for MVP screens: the presenter is created and attached after BaseFragment builds
 * the view, and detached in onDestroyView. Its lifetime therefore follows the fragment's view
 * rather than the fragment. Loading calls map onto BaseFragment's dialog helpers.
 */
package com.dratevio.school.base.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratevio.school.base.BaseFragment

abstract class BaseMVPFragment<P : IPresenter<V>, V : IView> :
    BaseFragment(), IView {
    protected lateinit var presenter: P

    override fun getSelf(): BaseMVPFragment<P, V> {
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // also keeps the created view as the return value, so createPresenter runs again each time
        // the view is recreated.
        return super.onCreateView(inflater, container, savedInstanceState).also {
            presenter = createPresenter()
            presenter.attachView(this as V)
        }
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    /**
     * 自定义网络请求视图
     */
    abstract fun createPresenter(): P

    override fun onDetachView() {
        dismissLoadingDialog()
    }


    override fun loading(drawableResId: Int, message: String) {
        showLoadingDialog(message, drawableResId)
    }

    override fun loading(drawableResId: Int, message: String, progress: Int) {
        //   TODO  添加加载动画
    }

    override fun dismissLoading() {
        dismissLoadingDialog()
    }


}
