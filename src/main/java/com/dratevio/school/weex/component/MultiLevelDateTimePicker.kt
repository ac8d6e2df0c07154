/*
 * Shows year, month and day wheels under a cancel, title and OK header as a Weex component, each
 * item being a number plus one unit character. The title, startDate, endDate and selectDate props
 * set the year bounds and the shared Calendar select, and bound or date changes rebuild all three
 * wheels via generateRange. Scrolling writes into select, and a year or month change also rebuilds
 * the day list and resets the day to 1. OK fires confirm with select in epoch milliseconds, and
 * Cancel or a press on the root fires cancel.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.dratevio.school.common.R
import com.dratevio.school.utils.DateTimeUtils
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer
import timber.log.Timber
import java.util.Calendar

class MultiLevelDateTimePicker(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<View>(instance, parent, basicComponentData), View.OnClickListener,
    View.OnTouchListener {

    companion object {
        private const val TAG = "DateTimePicker"
        private const val PARAMETER_DATE_PATTERN = "yyyy-M-d"
    }

    private var title: String? = null

    private var tvCancel: TextView? = null
    private var tvTitle: TextView? = null
    private var tvOK: TextView? = null
    private var wheelYear: WheelView? = null
    private var wheelMonth: WheelView? = null
    private var wheelDate: WheelView? = null
    private var yearAdapter: ArrayWheelAdapter<String>? = null
    private var monthAdapter: ArrayWheelAdapter<String>? = null
    private var dateAdapter: ArrayWheelAdapter<String>? = null

    /**
     * The picked date: wheel listeners write into it, generateRange reads it to place the wheels,
     * and confirm sends its millis. setSelectDate replaces it rather than mutating it.
     */
    private var select: Calendar = Calendar.getInstance()
    /**
     * Last applied date in yyyy-M-d form, compared with incoming selectDate props to skip
     * unchanged values.
     */
    private var selectDate: String = DateTimeUtils.getCustomString(select.time, PARAMETER_DATE_PATTERN)

    /**
     * First year on the year wheel, inclusive. It defaults to 30 years before now, and the
     * startDate prop replaces it with a plain year number.
     */
    private var startYear = select[Calendar.YEAR] - 30

    private var endYear = select[Calendar.YEAR]

    /**
     * Year labels backing yearAdapter, refilled in place, so index i holds startYear + i.
     */
    private val yearRange = mutableListOf<String>()
    private val monthRange = listOf<String>(
        "1月",
        "2月",
        "3月",
        "4月",
        "5月",
        "6月",
        "7月",
        "8月",
        "9月",
        "10月",
        "11月",
        "12月"
    )
    /**
     * Day labels for the shown month, refilled by both generateRange and generateDateRange. The
     * day listener parses from it, so it must match wheelDate's adapter.
     */
    private val dateRange = mutableListOf<String>()

    override fun initComponentHostView(context: Context): View {
        val view =
            View.inflate(context, R.layout.component_multilevel_datetime_picker_view, null)
        view.setOnTouchListener(this)
        tvCancel = view.findViewById(R.id.tvCancel)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvOK = view.findViewById(R.id.tvOK)

        tvCancel!!.setOnClickListener(this)
        tvOK!!.setOnClickListener(this)

        wheelYear = view.findViewById(R.id.wheelYear)
        wheelYear!!.isCyclic = false
        // Item 2024年 parses to 2024. The month is kept, the days are rebuilt for it, and the day
        // wheel and select snap to day 1.
        wheelYear!!.setOnItemSelectedListener { index ->
            // Items end with a one-character unit suffix, strip it before parsing
            val yearItem = yearRange[index]
            val year = yearItem.substring(0, yearItem.length - 1).toInt()
            // Setting day 1 before the year stops a lenient rollover: Feb 29 moved to 2023 would
            // become Mar 1, and the next line would read March.
            select[Calendar.DATE] = 1
            select[Calendar.YEAR] = year
            generateDateRange(year, select[Calendar.MONTH] + 1)
            dateAdapter = ArrayWheelAdapter(dateRange)
            wheelDate!!.adapter = dateAdapter
            wheelDate!!.currentItem = 0
            select[Calendar.DATE] = 1
        }

        wheelMonth = view.findViewById(R.id.wheelMonth)
        wheelMonth!!.isCyclic = false
        // Item 3月 gives month 3, which is stored 0-based as 2. Picking 2月 in 2023 rebuilds the day
        // list to 28 days.
        wheelMonth!!.setOnItemSelectedListener { index ->
            val monthItem = monthRange[index]
            val year = select[Calendar.YEAR]
            val month = monthItem.substring(0, monthItem.length - 1).toInt()
            select[Calendar.MONTH] = month - 1
            generateDateRange(year, month)
            dateAdapter = ArrayWheelAdapter(dateRange)
            wheelDate!!.adapter = dateAdapter
            wheelDate!!.currentItem = 0
            select[Calendar.DATE] = 1
        }
        monthAdapter = ArrayWheelAdapter(monthRange)
        wheelMonth!!.adapter = monthAdapter

        wheelDate = view.findViewById(R.id.wheelDate)
        wheelDate!!.isCyclic = false
        wheelDate!!.setOnItemSelectedListener { index ->
            val dateItem = dateRange[index]
            val date = dateItem.substring(0, dateItem.length - 1).toInt()
            select[Calendar.DATE] = date
        }

        generateRange()
        return view
    }

    @WXComponentProp(name = "title")
    fun setTitle(title: String) {
        Timber.tag(TAG).d("title:%s", title)

        if (!TextUtils.equals(this.title, title)) {
            this.title = title
            tvTitle!!.text = title
        }
    }

    @WXComponentProp(name = "startDate")
    fun setStartDate(startDate: String) {
        Timber.tag(TAG).d("startDate:%s", startDate)
        // The value is compared as text and must parse as an integer year. Otherwise the error is
        // logged and rethrown as IllegalArgumentException.
        if (!TextUtils.equals(startYear.toString(), startDate)) {
            try {
                startYear = startDate.toInt()
            } catch (e: NumberFormatException) {
                Timber.tag(TAG).e(e)
                throw IllegalArgumentException("startDate is not an integer")
            }
            generateRange()
        }
    }

    @WXComponentProp(name = "endDate")
    fun setEndDate(endDate: String) {
        Timber.tag(TAG).d("endDate:%s", endDate)
        if (!TextUtils.equals(endYear.toString(), endDate)) {
            try {
                endYear = endDate.toInt()
            } catch (e: NumberFormatException) {
                Timber.tag(TAG).e(e)
                throw IllegalArgumentException("ennDate is not an integer")
            }
            generateRange()
        }
    }

    @WXComponentProp(name = "selectDate")
    fun setSelectDate(selectDate: String) {
        Timber.tag(TAG).d("selectDate:%s", selectDate)
        if (!TextUtils.equals(this.selectDate, selectDate)) {
            this.selectDate = selectDate
            // Starts from now, so an empty selectDate selects the current date and time. Otherwise
            // the parsed date replaces it, and the stored string is reformatted from that date.
            select = Calendar.getInstance()
            if (!TextUtils.isEmpty(selectDate)) {
                select.time = DateTimeUtils.convertToDate(selectDate, PARAMETER_DATE_PATTERN)!!
                this.selectDate = DateTimeUtils.getCustomString(select.time, PARAMETER_DATE_PATTERN)
            }
            generateRange()
        }
    }

    /**
     * Rebuilds all three wheels around select. For example, years 2000..2024 with select at
     * 2024-2-29 give year index 24, month index 1, and 29 days with day index 28. If select's year
     * is outside the range, the year wheel falls to its first entry, and an inverted range leaves
     * it empty.
     */
    private fun generateRange() {
        yearRange.clear()
        dateRange.clear()
        val nowYear = select[Calendar.YEAR]
        var year = startYear
        var index = 0
        var currentIndex = 0
        while (year <= endYear) {
            yearRange.add("${year}年")
            if (year == nowYear) {
                currentIndex = index
            }
            index++
            year++
        }

        yearAdapter = ArrayWheelAdapter(yearRange)
        wheelYear!!.adapter = yearAdapter
        wheelYear!!.currentItem = currentIndex

        val nowMonth = select[Calendar.MONTH]
        wheelMonth!!.currentItem = nowMonth

        val nowDate = select[Calendar.DATE]
        val actualMaximum = select.getActualMaximum(Calendar.DATE)
        for (date in 1..actualMaximum) {
            dateRange.add("${date}日")
            if (nowDate == date) {
                // currentIndex is reused for the day. nowDate always lies in 1..actualMaximum, so
                // it is always overwritten here.
                currentIndex = date - 1
            }
        }
        dateAdapter = ArrayWheelAdapter(dateRange)
        wheelDate!!.adapter = dateAdapter
        wheelDate!!.currentItem = currentIndex
    }

    // Fills dateRange with the days of the given month (1-based)
    private fun generateDateRange(year: Int, month: Int) {
        // Gregorian leap rule: 2024 and 2000 give February 29 days, while 1900 and 2023 give 28.
        val date: Int = when (month) {
            1 -> 31
            2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
            3, 5, 8, 10, 12, 7 -> 31
            else -> 30
        }
        dateRange.clear()
        for (day in 1..date) {
            dateRange.add("${day}日")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCancel -> {
                fireEvent("cancel")
            }
            R.id.tvOK -> {
                val data = hashMapOf<String, Any?>().apply {
                    // Sends epoch milliseconds, including whatever time of day select holds, not a
                    // yyyy-M-d string.
                    put("selectDate", select.timeInMillis)
                }
                fireEvent("confirm", data)
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning true consumes every touch reaching the root view, and only the press fires
        // cancel.
        if (event?.action == MotionEvent.ACTION_DOWN) fireEvent("cancel")
        return true
    }
}
