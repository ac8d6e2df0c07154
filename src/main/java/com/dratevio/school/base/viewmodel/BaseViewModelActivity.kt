/*
 * Base activity that builds its ViewModel from the first generic argument of its superclass and
 * shows any posted throwable's message as a toast.
 */
package com.dratevio.school.base.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.dratevio.school.base.BaseActivity
import com.dratevio.school.base.toast
import java.lang.reflect.ParameterizedType

abstract class BaseViewModelActivity<VM : BaseViewModel> : BaseActivity() {

    protected lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ViewModel is set up before super.onCreate, so viewModel is ready before
        // BaseActivity.onCreate runs.
        initBaseViewModel()
        super.onCreate(savedInstanceState)
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun initBaseViewModel() {
        // For this cast to work, the concrete class must extend BaseViewModelActivity directly
        // with a concrete type, for example class A : BaseViewModelActivity<LoginViewModel>.
        viewModel = ViewModelProvider(
            this,
            CustomViewModelFactory()
        ).get(
            ((this::class.java.genericSuperclass) as ParameterizedType).actualTypeArguments[0] as Class<VM>
        )
        onInitViewModel()
    }

    protected open fun onInitViewModel() {
        viewModel.throwableLiveData.observe(this, {
            dismissLoadingDialog()
            it?.message?.let { msg -> error(msg) }
        })
    }

    protected open fun error(message: String?) {
        message?.let { applicationContext.toast(it, 0) }
    }


}
