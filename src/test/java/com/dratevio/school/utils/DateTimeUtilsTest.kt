/*
 * Checks the day round trip the daily ad check uses: today written as "yyyy/MM/dd" and parsed back
 * is the same day as now, a day earlier is not, and null or unparseable text gives null instead of
 * throwing.
 */
package com.dratevio.school.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The daily show-once of ads stores the day as "yyyy/MM/dd" and compares it with today. */
@RunWith(RobolectricTestRunner::class)
class DateTimeUtilsTest {

    @Test
    fun storedDayIsTodayOnlyOnTheSameDay() {
        val now = Date()
        val today = DateTimeUtils.getCustomString(now, "yyyy/MM/dd")
        assertTrue(DateTimeUtils.isTheSameDay(DateTimeUtils.convertToDate(today, "yyyy/MM/dd")!!, now))
        // 24 * 3600 * 1000 = 86,400,000 ms, one day back from now, which must fall on another
        // calendar day.
        val yesterday = DateTimeUtils.getCustomString(Date(now.time - 24 * 3600 * 1000L), "yyyy/MM/dd")
        assertFalse(DateTimeUtils.isTheSameDay(DateTimeUtils.convertToDate(yesterday, "yyyy/MM/dd")!!, now))
        // A fixed day string survives parse and format unchanged, zero-padded month and day
        // included.
        assertEquals("2021/03/05", DateTimeUtils.getCustomString(DateTimeUtils.convertToDate("2021/03/05", "yyyy/MM/dd"), "yyyy/MM/dd"))
    }

    @Test
    fun missingOrUnreadableDayGivesNoDate() {
        assertNull(DateTimeUtils.convertToDate(null, "yyyy/MM/dd"))
        assertNull(DateTimeUtils.convertToDate("today", "yyyy/MM/dd"))
    }
}
