/*
 * Holds an integer progress and a finish flag that defaults to false.
 */
package com.dratevio.school.weex.event

data class ProgressEvent(
        val progress: Int,
        val isFinish: Boolean = false
)
