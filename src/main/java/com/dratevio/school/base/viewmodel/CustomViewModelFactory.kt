/*
 * Factory for ViewModels that have a public no-argument constructor, which it builds by reflection
 * with Class.newInstance.
 */
package com.dratevio.school.base.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 定义无参的ViewModel
 */
class CustomViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return modelClass.newInstance()
    }
}
