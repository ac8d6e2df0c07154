/*
 * Event carrying a single integer value in a field named int.
 */
package com.dratevio.school.im.event

class SearchChangeTBEvent(
        val int: Int
)
