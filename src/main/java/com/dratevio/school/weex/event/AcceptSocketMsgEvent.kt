/*
 * Holds one mutable message string that defaults to empty, compared by value.
 */
package com.dratevio.school.weex.event

data class AcceptSocketMsgEvent(
        var msg:String = ""
)
