/*
 * Base activity that looks up its ViewModel from the class's own generic argument. It observes
 * that ViewModel's errorData before the activity's own onCreate logic runs. Each error dismisses
 * the loading dialog, and a non-null message is handed to the subclass's showError.
 */
package com.dortaria.android.library.base.viewmodel

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.os.Bundle
import com.dortaria.android.library.base.BaseActivity
import java.lang.reflect.ParameterizedType

abstract class BaseViewModelActivity<VM : BaseViewModel> : BaseActivity() {
    protected lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both hooks run before super.onCreate, so they execute ahead of everything BaseActivity
        // does in onCreate.
        initViewModel()
        initViews()
        super.onCreate(savedInstanceState)
    }

    protected open fun initViewModel() {
        // Takes VM from the direct superclass's first type argument. This requires the concrete
        // class to extend this class directly with a concrete type, e.g. class A :
        // BaseViewModelActivity<AViewModel>().
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        viewModel = ViewModelProviders.of(this).get(type as Class<VM>)
        observeError()
    }

    protected open fun observeError() {
        viewModel.errorData.observe(this, object : Observer<Throwable?> {
            override fun onChanged(error: Throwable?) {
                dismissLoadingDialog()
                // An error without a message only dismisses the dialog; nothing is shown.
                error?.message?.let {
                    showError(it)
                }
            }
        })
    }

    abstract fun showError(message: String?)

    protected open fun initViews() {}

}
