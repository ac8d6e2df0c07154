/*
 * Event carrying the new unread message count as an integer.
 */
package com.dratevio.school.im.event

class UnreadMessageCountChangedEvent(val count: Int)
