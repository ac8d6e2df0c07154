/*
 * Wraps a nullable list of ForwardTargetInfo, so null and an empty list are not equal.
 */
package com.dratevio.school.weex.event

import com.dratevio.school.weex.bean.ForwardTargetInfo

data class ForwardEvent(
    val forwardList: List<ForwardTargetInfo>?
)
