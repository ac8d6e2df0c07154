/*
 * Default presenter behaviour that holds the view only through a WeakReference, so the presenter
 * never keeps the view alive. Implementers supply the property itself.
 */
package com.dortaria.android.library.base.mvp

import java.lang.ref.WeakReference

/**
 * BaseMVP模型中的 Presenter接口
 *
 */
interface IPresenter<V : IView> {
    var viewReference: WeakReference<V>?

    /**
     * Presenter与View关联,  向presenter中设置IView的弱引用
     */
    fun attachView(view: V) {
        viewReference = WeakReference<V>(view)
    }

    /**
     * Presenter与View解除关联
     *
     */
    fun detachView() {
        // Any loading dialog still showing is dismissed before the link is cut.
        viewReference?.get()?.hideLoadingAfterError()

        viewReference?.clear()
        viewReference = null
    }
}
