/*
 * Base ViewModel with three LiveData channels that subclasses post to. BaseViewModelActivity
 * observes errorData to dismiss loading and show the error message.
 */
package com.dortaria.android.library.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {

    /**
     * 请求数据的类型
     */
    val requestTypeData = MutableLiveData<RequestType>()
    /**
     * 响应数据的状态
     */
    val responseStateData = MutableLiveData<ResponseState>()
    /**
     * 请求出错时的异常
     */
    val errorData = MutableLiveData<Throwable>()
}
