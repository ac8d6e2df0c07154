package com.dratevio.school.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dratevio.school.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

/**
 * Base of the search result pages: creates the page's view model from its type argument; the page
 * makes its own view.
 */
abstract class SearchBaseFragment<VM : BaseViewModel> : Fragment() {

    protected lateinit var viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val type = (this::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        viewModel = ViewModelProviders.of(this).get(type)
        onInitViewModel()
    }

    protected open fun onInitViewModel() {
    }
}
