/*
 * Shared ViewModel state: three LiveData channels for request type, response state and errors that
 * subclasses can post to. BaseViewModelActivity observes throwableLiveData.
 */
package com.dratevio.school.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortaria.android.library.base.viewmodel.RequestType
import com.dortaria.android.library.base.viewmodel.ResponseState

/**
 * 基类ViewModel
 */
abstract class BaseViewModel : ViewModel() {
    val requestTypeLiveData = MutableLiveData<RequestType>()

    val responseStateLiveData = MutableLiveData<ResponseState>()

    val throwableLiveData = MutableLiveData<Throwable>()
}
