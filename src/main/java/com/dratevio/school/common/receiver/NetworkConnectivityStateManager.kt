/*
 * Keeps one connectivity receiver per registered context and a shared set of observers; each
 * connectivity broadcast on any registered context reads the active network and tells every
 * observer its type, or -1 when none is connected. Receivers and observers are managed apart, so
 * observers hear nothing until some context is registered.
 */
package com.dratevio.school.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/**
 * Listens for connectivity broadcasts on the registered contexts and tells every observer the new
 * state: the active network's type, or -1 when disconnected.
 */
class NetworkConnectivityStateManager private constructor() {

    interface NetworkStateChangedObserver {
        fun onNetworkStateChanged(state: Int)
    }

    /**
     * Insertion-ordered, so observers are told in the order added; adding one twice has no effect.
     */
    private val observers = LinkedHashSet<NetworkStateChangedObserver>()

    private val receivers = HashMap<Context, BroadcastReceiver>()

    fun registerListener(context: Context) {
        // A second call for the same context keeps the first receiver.
        if (receivers.containsKey(context)) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                @Suppress("DEPRECATION")
                val info = manager.activeNetworkInfo
                @Suppress("DEPRECATION")
                val state = if (info != null && info.isConnected) info.type else -1
                // Notifies over a copy, so an observer may remove itself while being told.
                observers.toList().forEach { it.onNetworkStateChanged(state) }
            }
        }
        receivers[context] = receiver
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unregisterListener(context: Context) {
        // A context that was never registered is ignored.
        receivers.remove(context)?.let { context.unregisterReceiver(it) }
    }

    fun addObserver(observer: NetworkStateChangedObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: NetworkStateChangedObserver) {
        observers.remove(observer)
    }

    companion object {
        private val instance = NetworkConnectivityStateManager()

        @JvmStatic
        fun singleton() = instance
    }
}
