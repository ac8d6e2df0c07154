/*
 * Pairs a target id with its chat type string.
 */
package com.dratevio.school.weex.bean

class ForwardTargetInfo(val id: String, val chatType: String)
