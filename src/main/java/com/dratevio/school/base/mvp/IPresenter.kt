/*
 * Presenter binding that holds the view only weakly; detachView first notifies the view, then
 * clears and drops the reference.
 */
package com.dratevio.school.base.mvp

import java.lang.ref.WeakReference

/**
 * 管理View层绑定关系
 */
interface IPresenter<V : IView> {

    var viewRef: WeakReference<V>?

    fun attachView(view: V) {
        viewRef = WeakReference(view)
    }

    fun detachView() {
        viewRef?.get()?.onDetachView()
        viewRef?.clear()
        viewRef = null
    }
}
