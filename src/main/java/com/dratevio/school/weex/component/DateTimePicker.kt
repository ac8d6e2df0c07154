/*
 * A Weex component showing one wheel of dates between a start and an end day, with cancel and OK
 * buttons. Every prop setter except title stores its value and rebuilds the list through
 * generateDateRange. That method fills missing values with defaults: today for the selection, and
 * January 1 to December 31 of the selected year for the range. It then lists each day, optionally
 * with a weekday, and moves the wheel to the selected day. Scrolling updates select, OK fires
 * "confirm" with select's epoch millis, and Cancel fires "cancel". The views exist only after
 * initComponentHostView, so the setters depend on it having run.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.dratevio.school.common.R
import com.dratevio.school.utils.DateTimeUtils
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer

import java.util.Calendar
import java.util.HashMap

import timber.log.Timber

class DateTimePicker(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<View>(instance, parent, basicComponentData), View.OnClickListener, View.OnTouchListener,
    OnItemSelectedListener {
    private var title: String? = null
    /**
     * Kept in a reformatted form after a setter runs, so it is mainly a change key and an
     * emptiness check for defaults.
     */
    private var selectDate: String? = null
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * These Calendars, not the strings, drive the wheel contents and the confirm result.
     */
    private var select: Calendar? = null
    private var start: Calendar? = null
    private var end: Calendar? = null
    private var tvCancel: TextView? = null
    private var tvOK: TextView? = null
    private var tvTitle: TextView? = null
    private var wheelAdapter: ArrayWheelAdapter<String>? = null
    private var wheelView: WheelView? = null
    private var needWeekday = true
    /**
     * True while start comes from the default, so every rebuild recomputes it and it follows the
     * selected year.
     */
    private var startDefaulted = false
    private var endDefaulted = false
    /**
     * Sized for a full default year; the same list is cleared and refilled on each rebuild.
     */
    private val dateRange = ArrayList<String>(366)

    override fun initComponentHostView(context: Context): View {
        val view = View.inflate(context, R.layout.component_wheelview, null)
        // Touch-downs that reach the host view itself are treated as cancel in onTouch.
        view.setOnTouchListener(this)

        tvCancel = view.findViewById(R.id.tvCancel)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvOK = view.findViewById(R.id.tvOK)
        wheelView = view.findViewById(R.id.wheelView)

        // Non-cyclic, so scrolling stops at the first and last day.
        wheelView!!.setCyclic(false)
        wheelView!!.setOnItemSelectedListener(this)
        tvCancel!!.setOnClickListener(this)
        tvOK!!.setOnClickListener(this)

        return view
    }


    /**
     * Adds a space and a three-character Chinese weekday name; onItemSelected strips exactly those
     * 4 characters.
     */
    private fun appendWeekday(cal: Calendar, date: String): String {
        var weekday = ""
        when (cal[Calendar.DAY_OF_WEEK]) {
            Calendar.SUNDAY -> weekday = "星期日"
            Calendar.MONDAY -> weekday = "星期一"
            Calendar.TUESDAY -> weekday = "星期二"
            Calendar.WEDNESDAY -> weekday = "星期三"
            Calendar.THURSDAY -> weekday = "星期四"
            Calendar.FRIDAY -> weekday = "星期五"
            Calendar.SATURDAY -> weekday = "星期六"
        }
        return "$date $weekday"
    }

    /**
     * The selection default is filled first, because the start and end defaults read its year.
     */
    private fun setDefaultIfNull() {
        if (TextUtils.isEmpty(selectDate)) {
            select = Calendar.getInstance()
            selectDate = DateTimeUtils.getCustomString(select!!.time, DISPLAY_DATE_PATTERN)
            if (needWeekday) {
                selectDate = appendWeekday(select!!, selectDate!!)
            }
        }
        if (TextUtils.isEmpty(startDate) || startDefaulted) {
            startDefaulted = true
            start = Calendar.getInstance()
            // Sets only year, month and day, so start keeps the current clock time;
            // generateDateRange resets it to midnight.
            start!![select!!.get(Calendar.YEAR), Calendar.JANUARY] = 1
            startDate = DateTimeUtils.getCustomString(start!!.time, DISPLAY_DATE_PATTERN)
            if (needWeekday) {
                startDate = appendWeekday(start!!, startDate!!)
            }
        }
        if (TextUtils.isEmpty(endDate) || endDefaulted) {
            endDefaulted = true
            end = Calendar.getInstance()
            // End keeps the current clock time, so the midnight of the last day is before it and
            // that day is listed.
            end!![select!!.get(Calendar.YEAR), Calendar.DECEMBER] = 31
            endDate = DateTimeUtils.getCustomString(end!!.time, DISPLAY_DATE_PATTERN)
            if (needWeekday) {
                endDate = appendWeekday(end!!, endDate!!)
            }
        }
    }

    private fun generateDateRange() {
        setDefaultIfNull()
        dateRange.clear()
        val temp = Calendar.getInstance()
        // Copies start and truncates it to midnight so that each step lands on a day boundary.
        temp.time = start!!.time
        temp[Calendar.HOUR_OF_DAY] = 0
        temp[Calendar.MINUTE] = 0
        temp[Calendar.SECOND] = 0
        temp[Calendar.MILLISECOND] = 0
        var i = 0
        var index = 0
        // The end day is inclusive; days are walked from midnight, so the end day appears whenever
        // end falls on or after its midnight. A default full year gives 365 or 366 entries;
        // start after end gives none.
        while (!temp.after(end)) {
            var date = DateTimeUtils.getCustomString(temp.time, DISPLAY_DATE_PATTERN)
            if (needWeekday) {
                date = appendWeekday(temp, date)
            }
            dateRange.add(date)
            // index stays 0 when select falls outside the range, so the wheel then shows the first
            // day.
            if (DateTimeUtils.isTheSameDay(temp.time, select!!.time)) {
                index = i
            }
            temp.add(Calendar.DAY_OF_YEAR, 1)
            i++
        }
        // A new adapter is built each time over the same list instance.
        wheelAdapter = ArrayWheelAdapter(dateRange)
        wheelView!!.adapter = wheelAdapter
        wheelView!!.currentItem = index
    }

    @WXComponentProp(name = "title")
    fun setTitle(title: String) {
        Timber.tag(TAG).d("title:%s", title)
        if (!TextUtils.equals(this.title, title)) {
            this.title = title
            // Needs the host view; tvTitle is set only in initComponentHostView.
            tvTitle!!.text = title
        }
    }

    @WXComponentProp(name = "startDate")
    fun setStartDate(startDate: String) {
        Timber.tag(TAG).d("startDate:%s", startDate)
        if (!TextUtils.equals(this.startDate, startDate)) {
            this.startDate = startDate
            // An explicit start stops the start from tracking the selected year; an empty value
            // makes the rebuild pick the default again.
            startDefaulted = false
            start = Calendar.getInstance()
            if (!TextUtils.isEmpty(startDate)) {
                // Non-empty input is parsed with the yyyy-M-d parameter pattern, not the display
                // pattern.
                start!!.time = DateTimeUtils.convertToDate(startDate, PARAMETER_DATE_PATTERN)!!
                this.startDate = DateTimeUtils.getCustomString(start!!.time, PARAMETER_DATE_PATTERN)
                if (needWeekday) {
                    this.startDate = appendWeekday(start!!, this.startDate!!)
                }
            }
            generateDateRange()
        }
    }

    @WXComponentProp(name = "endDate")
    fun setEndDate(endDate: String) {
        Timber.tag(TAG).d("endDate:%s", endDate)
        if (!TextUtils.equals(this.endDate, endDate)) {
            this.endDate = endDate
            // Same rule as startDefaulted: an explicit end stops the default tracking.
            endDefaulted = false
            end = Calendar.getInstance()
            if (!TextUtils.isEmpty(endDate)) {
                end!!.time = DateTimeUtils.convertToDate(endDate, PARAMETER_DATE_PATTERN)!!
                this.endDate = DateTimeUtils.getCustomString(end!!.time, PARAMETER_DATE_PATTERN)
                if (needWeekday) {
                    this.endDate = appendWeekday(end!!, this.endDate!!)
                }
            }
            generateDateRange()
        }
    }

    @WXComponentProp(name = "needWeekday")
    fun needWeekday(needWeekday: Boolean) {
        Timber.tag(TAG).d("needWeekday:%s", needWeekday)
        if (this.needWeekday != needWeekday) {
            this.needWeekday = needWeekday
            // Rebuilding regenerates every list entry with or without the weekday suffix.
            generateDateRange()
        }
    }

    @WXComponentProp(name = "selectDate")
    fun setSelectDate(selectDate: String) {
        Timber.tag(TAG).d("selectDate:%s", selectDate)
        if (!TextUtils.equals(this.selectDate, selectDate)) {
            this.selectDate = selectDate
            // When start or end is defaulted, a new selection in another year moves the defaulted
            // bounds to that year on the rebuild.
            select = Calendar.getInstance()
            if (!TextUtils.isEmpty(selectDate)) {
                select!!.time = DateTimeUtils.convertToDate(selectDate, PARAMETER_DATE_PATTERN)!!
                this.selectDate = DateTimeUtils.getCustomString(select!!.time, PARAMETER_DATE_PATTERN)
                if (needWeekday) {
                    this.selectDate = appendWeekday(select!!, this.selectDate!!)
                }
            }
            generateDateRange()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCancel ->
                fireEvent("cancel")

            R.id.tvOK -> {
                val params: MutableMap<String, Any> = HashMap()
                // select is null only before any date prop or rebuild ran, in which case the
                // current time is sent.
                params["selectDate"] = (select ?: Calendar.getInstance()).timeInMillis
                fireEvent("confirm", params)
            }

            else -> {}
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) fireEvent("cancel")
        // Returning true consumes the whole gesture; only ACTION_DOWN fires cancel.
        return true
    }

    override fun onItemSelected(index: Int) {
        // Out-of-range indexes leave the selection unchanged.
        var date = if (index >= 0 && index < dateRange.size) dateRange[index] else null
        if (date != null) {
            if (needWeekday) {
                // 去掉末尾的 " 星期X"
                date = date.substring(0, date.length - 4)
            }
            select = Calendar.getInstance()
            // Entries are in display format, so they are parsed with the display pattern;
            // selectDate is then stored in parameter format with no weekday.
            select!!.time = DateTimeUtils.convertToDate(date, DISPLAY_DATE_PATTERN)!!
            selectDate = DateTimeUtils.getCustomString(select!!.time, PARAMETER_DATE_PATTERN)
        }
    }

    companion object {
        private const val TAG = "DateTimePicker"
        /**
         * Wheel entries use the display pattern; prop input and the reformatted prop strings use
         * the parameter pattern.
         */
        private const val DISPLAY_DATE_PATTERN = "yyyy年M月d日"
        private const val PARAMETER_DATE_PATTERN = "yyyy-M-d"
    }
}
