package com.dratevio.school.weex.utils

import androidx.lifecycle.MutableLiveData

/**
 * Wraps a value so that at most one handler consumes it, even when LiveData delivers it again.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set // Allow external read but not write

    /**
     * Returns the content and prevents its use again.
     */
    fun getContentIfNotHandled(getContentCallback: (T) -> Unit) {
        // The flag is set before the callback runs, so a callback that re-enters sees the event as
        // handled.
        if (!hasBeenHandled) {
            hasBeenHandled = true
            getContentCallback(peekContent())
        }
    }

    /**
     * Returns the content, even if it's already been handled.
     */
    fun peekContent(): T = content
}

fun <T> MutableLiveData<Event<T>>.postEventValue(value: T) {
    postValue(Event<T>(value))
}

/**
 * Write-only: reading throws. Assigning goes through setValue, which LiveData requires on the main
 * thread; use postEventValue from other threads.
 */
var <T> MutableLiveData<Event<T>>.eventValue: T
    get() = throw Exception()
    set(value) = setValue(Event<T>(value))
