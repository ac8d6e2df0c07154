package com.dratevio.school.utils

import java.util.Date
import com.dortaria.android.library.utils.DateTimeUtils as LibraryDateTimeUtils

/**
 * The app's date helpers under the names its callers use. The library's DateTimeUtils does the
 * work, in the default time zone and locale.
 */
object DateTimeUtils {
    /** Null when dateString is null or does not match pattern. */
    fun convertToDate(dateString: String?, pattern: String): Date? =
        dateString?.let { LibraryDateTimeUtils.parseDate(it, pattern) }

    fun isTheSameDay(date1: Date, date2: Date): Boolean = LibraryDateTimeUtils.isSameDay(date1, date2)

    fun getCustomString(date: Date?, pattern: String): String = LibraryDateTimeUtils.formatDate(date, pattern)

    /** Milliseconds as "mm:ss". */
    fun formatTime(ms: Long): String = LibraryDateTimeUtils.formatDuration(ms)
}
