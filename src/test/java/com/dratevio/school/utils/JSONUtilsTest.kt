package com.dratevio.school.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A scanned text that is no JSON must come back as null, which the scan handlers treat as an invalid code. */
class JSONUtilsTest {

    @Test
    fun unreadableTextGivesNull() {
        assertNull(JSONUtils.toObject("https://example.org/x", Map::class.java))
        assertNull(JSONUtils.toObject(null, Map::class.java))
        assertEquals("add_friend", JSONUtils.toObject("{\"type\":\"add_friend\"}", Map::class.java)["type"])
    }
}
