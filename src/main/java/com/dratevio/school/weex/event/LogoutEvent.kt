/*
 * Holds one flag that is true unless given, and compares by identity as a plain class.
 */
package com.dratevio.school.weex.event

class LogoutEvent(val isUnBind: Boolean = true)
