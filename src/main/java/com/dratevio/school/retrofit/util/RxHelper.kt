package com.dratevio.school.retrofit.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Transformers for the app's Rx chains: work on io, results on the main thread, and chains bound
 * to a host (an Activity or Fragment that is a LifecycleOwner) end when the host is destroyed.
 */
object RxHelper {

    /** io → main thread. */
    fun <T> applyDefaultSchedulers(): ObservableTransformer<T, T> = ObservableTransformer {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /** io → main thread, completed when the host is destroyed. */
    fun <T> compose(host: Any?): ObservableTransformer<T, T> = ObservableTransformer {
        it.compose(bindLifeCycle<T>(host)).compose(applyDefaultSchedulers<T>())
    }

    /**
     * Completes the chain when the host is destroyed; a host that is no LifecycleOwner (e.g. the
     * application context) leaves the chain as it is.
     */
    fun <T> bindLifeCycle(host: Any?): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        val lifecycle = (host as? LifecycleOwner)?.lifecycle ?: return@ObservableTransformer upstream
        upstream.takeUntil(Observable.create<Lifecycle.Event> { emitter ->
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(event)
            }
            lifecycle.addObserver(observer)
            emitter.setCancellable { lifecycle.removeObserver(observer) }
        }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread()))
    }
}
