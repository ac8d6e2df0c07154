/*
 * Runs its callback only on an Event's first delivery; null events are skipped.
 */
package com.dratevio.school.weex.utils

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>?> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled { onEventUnhandledContent(it) }
    }
}
