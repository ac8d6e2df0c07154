/*
 * Provides a fragment base that creates its view model from the subclass's first generic type
 * argument. View-model errors close the loading dialog and are shown as a toast.
 */
package com.dratevio.school.common

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dratevio.school.base.BaseFragment
import com.dratevio.school.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

abstract class AppBaseFragment<VM : BaseViewModel> : BaseFragment() {

    protected lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBaseViewModel()
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun initBaseViewModel() {
        // The reflection needs a concrete subclass that extends AppBaseFragment directly with a
        // real type argument; otherwise the casts fail at runtime. The model is scoped to this
        // fragment.
        val type = (this::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        viewModel = ViewModelProviders.of(this).get(type)
        initThrowableLiveDataObserver()
        onInitViewModel()
    }

    protected open fun initThrowableLiveDataObserver() {
        // A null message only closes the dialog. A present message also reaches error, which
        // subclasses may override.
        viewModel.throwableLiveData.observe(this, Observer {
            dismissLoadingDialog()
            it?.message?.apply {
                error(this)
            }
        })
    }

    protected open fun onInitViewModel() {
    }

    fun loading() {
        showLoadingDialog(getString(R.string.common_str_loading), R.drawable.loading)
    }

    open fun error(message: String?) {
        dismissLoadingDialog()
        message?.let { toastDefault(this, it) }
    }
}
