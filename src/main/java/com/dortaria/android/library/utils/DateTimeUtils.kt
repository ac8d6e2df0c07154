/*
 * Stateless date helpers built on SimpleDateFormat in the default locale. Each call creates its
 * own formatter, so no formatter instance is shared between calls. Parsers return null when the
 * text cannot be parsed, and formatters return an empty string for a null date. The day checks
 * format both dates as yyyyMMdd (or yyyyMM) text and compare the strings, so they compare calendar
 * days in the default time zone rather than 24-hour spans.
 */
package com.dortaria.android.library.utils

import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 日期／时间帮助类
 *
 */
object DateTimeUtils {
    /**
     * 默认语言Locale.getDefault()
     */
    fun parseIsoDateTime(dateString: String): Date? {
        // The pattern has no zone field, so the text is read as local time in the default zone.
        // parse reads only from the start of the string, so a trailing zone suffix is ignored
        // rather than rejected.
        val iso8601Format = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        var date: Date? = null
        try {
            date = iso8601Format.parse(dateString)
        } catch (e: ParseException) {
        }

        return date
    }

    fun formatHourMinute(date: Date): String {
        val iso8601Format = SimpleDateFormat("HH:mm", Locale.getDefault())
        var format = ""
        try {
            format = iso8601Format.format(date)
        } catch (e: Exception) {

        }

        return format
    }


    fun isDayAfterTomorrow(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        // 1000*60*60*24*2 is 172,800,000 ms, which does not overflow Int before it is added to the
        // Long. The target day is the calendar day of now plus 48 hours.
        val tomorrowDate = Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 2)
        val iso8601Format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val tomorrowDateString = iso8601Format.format(tomorrowDate)
        val sourceDateString = iso8601Format.format(date)
        return sourceDateString == tomorrowDateString
    }

    fun isThisMonth(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        val nowDate = Date()
        // Only year and month are compared, so every day of the current month matches, including
        // days still ahead.
        val iso8601Format = SimpleDateFormat("yyyyMM", Locale.getDefault())
        val nowDateString = iso8601Format.format(nowDate)
        val sourceDateString = iso8601Format.format(date)
        return sourceDateString == nowDateString
    }


    fun isToday(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        val nowDate = Date()
        val iso8601Format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val nowDateString = iso8601Format.format(nowDate)
        val sourceDateString = iso8601Format.format(date)
        return sourceDateString == nowDateString
    }

    fun isTomorrow(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        // The target day is the calendar day of now plus 86,400,000 ms.
        val tomorrowDate = Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24)
        val iso8601Format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val tomorrowDateString = iso8601Format.format(tomorrowDate)
        val sourceDateString = iso8601Format.format(date)
        return sourceDateString == tomorrowDateString
    }

    fun isYesterday(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        // The target day is the calendar day of now minus 86,400,000 ms.
        val yesterdayDate = Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)
        val iso8601Format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val yesterdayDateString = iso8601Format.format(yesterdayDate)
        val sourceDateString = iso8601Format.format(date)
        return sourceDateString == yesterdayDateString
    }

    fun parseDate(dateString: String, pattern: String): Date? {
        // Only ParseException is caught. An invalid pattern throws IllegalArgumentException from
        // this constructor and reaches the caller.
        val iso8601Format = SimpleDateFormat(pattern, Locale.getDefault())
        var date: Date? = null
        try {
            date = iso8601Format.parse(dateString)
        } catch (e: ParseException) {
        }

        return date
    }


    inline fun isBeforeToday(date: Date?): Boolean {
        if (date == null) {
            return false
        }
        // Zeroing hour-of-day through millisecond gives today's local midnight. An instant just
        // before midnight returns true, and any time today returns false.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return date.before(calendar.time)
    }

    inline fun isSameDay(date1: Date, date2: Date): Boolean {
        val iso8601Format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        // Two different times on the same local day give equal yyyyMMdd strings, so the result is
        // true.
        return TextUtils.equals(iso8601Format.format(date1),
            iso8601Format.format(date2))
    }

    fun isSameYearMonth(date1: Calendar, date2: Calendar): Boolean {
        // Each Calendar's own fields are compared, so calendars in different time zones are
        // compared by their local year and month.
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
            && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)
    }


    fun formatDate(date: Date?, pattern: String): String {
        if (date == null) {
            return ""
        }
        // The constructor sits outside the try, so an invalid pattern still throws.
        val iso8601Format = SimpleDateFormat(pattern, Locale.getDefault())
        var format = ""
        try {
            format = iso8601Format.format(date)
        } catch (e: Exception) {
        }

        return format
    }


    inline fun formatDuration(l: Long): String {
        // Minutes are not capped at 59. For example, 3,725,000 ms gives 62 minutes, and the
        // seconds are 3725 − 62×60 = 5, so the output is "62:05". Locale.CHINA fixes the digit
        // formatting regardless of the device locale.
        return String.format(Locale.CHINA, "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(l),
            TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(l)
            )
        )
    }


}
