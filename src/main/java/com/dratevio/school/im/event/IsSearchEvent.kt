/*
 * Event carrying optional search text, which may be null.
 */
package com.dratevio.school.im.event

class IsSearchEvent(
        val text: String?
)
