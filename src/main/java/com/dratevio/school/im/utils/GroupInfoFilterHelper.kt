/*
 * Keeps, per conversation target id, one user id chosen to be seen alone, and calls each
 * registered listener whenever that choice is set or removed. Listeners run synchronously on the
 * caller's thread in the order they were added. Nothing here is synchronized, so calls are
 * expected on one thread.
 */
package com.dratevio.school.im.utils

object GroupInfoFilterHelper {

    interface FilterConditionChangedListener {
        fun onFilterConditionChanged()
    }

    private val filterConditionChangedListeners = linkedSetOf<FilterConditionChangedListener>()

    @JvmStatic
    fun addFilterConditionChangedListener(listener: FilterConditionChangedListener) {
        // Adding a listener twice has no effect; it is still called once per change.
        if (!filterConditionChangedListeners.contains(listener)) {
            filterConditionChangedListeners.add(listener)
        }
    }

    @JvmStatic
    fun removeFilterConditionChangedListener(listener: FilterConditionChangedListener) {
        if (filterConditionChangedListeners.contains(listener)) {
            filterConditionChangedListeners.remove(listener)
        }
    }

    private fun notifyChanged() {
        filterConditionChangedListeners.forEach {
            it.onFilterConditionChanged()
        }
    }

    private val onlySeeOne = linkedMapOf<String, String>()

    @JvmStatic
    fun putSeeOne(targetId: String, userId: String) {
        onlySeeOne[targetId] = userId
        // Listeners are told even when the same user id is stored again, and removeSeeOne notifies
        // even if nothing was stored.
        notifyChanged()
    }

    @JvmStatic
    fun removeSeeOne(targetId: String) {
        onlySeeOne.remove(targetId)
        notifyChanged()
    }

    @JvmStatic
    fun getSeeOne(targetId: String): String? {
        return onlySeeOne[targetId]
    }

}
