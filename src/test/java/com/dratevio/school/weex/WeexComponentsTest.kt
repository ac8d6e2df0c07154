/*
 * Each custom Weex tag is created through one WXSDKInstance bound to a Robolectric activity. The
 * test finds the tag's views by resource id in its host view, clicks or touches them, and reads
 * the instance's firedEvents to see what the page would receive, newest last. The tags are
 * registered in the instance's initializer, so they exist before any createComponent call. The web
 * viewer's bridge is found and invoked by reflection, and the QR component's bitmap is decoded
 * back to text.
 */
package com.dratevio.school.weex

import android.app.Activity
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import com.contrarywind.view.WheelView
import com.dratevio.school.common.R
import com.dratevio.school.common.image.ImagePagerActivity
import com.dratevio.school.weex.component.DateTimePicker
import com.dratevio.school.weex.component.MultiLevelDateTimePicker
import com.dratevio.school.weex.component.OptionsPicker
import com.dratevio.school.weex.component.QrCodeComponent
import com.dratevio.school.weex.component.WebViewer
import com.dratevio.school.utils.QRCodeImageUtils
import com.taobao.weex.WXSDKEngine
import com.taobao.weex.WXSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The page's tags with their props; what the page receives back; an image tapped in web content opens the viewer. */
@RunWith(RobolectricTestRunner::class)
class WeexComponentsTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own activity,
     * instance and event list, and repeats these registrations.
     */
    private val instance = WXSDKInstance(Robolectric.buildActivity(Activity::class.java).setup().get()).also {
        // as WeexUtils.initWeex registers them
        WXSDKEngine.registerComponent("lxdatepicker", DateTimePicker::class.java)
        WXSDKEngine.registerComponent("lx-date-selector", MultiLevelDateTimePicker::class.java)
        WXSDKEngine.registerComponent("lx-item-selector", OptionsPicker::class.java)
        WXSDKEngine.registerComponent("lx-qr-code", QrCodeComponent::class.java)
        WXSDKEngine.registerComponent("lx-webview", WebViewer::class.java)
    }

    @Test
    fun datePickerShowsItsDaysAndConfirmsTheSelectedOne() {
        // Dates are given as year-month-day without zero padding.
        val picker = instance.createComponent("lxdatepicker", mapOf("title" to "日期", "needWeekday" to false,
            "startDate" to "2024-3-1", "endDate" to "2024-3-31", "selectDate" to "2024-3-15"))
        val view = picker.hostView!!
        assertEquals("日期", view.findViewById<TextView>(R.id.tvTitle).text)
        // March 1 through March 31 inclusive gives 31 wheel entries.
        assertEquals(31, view.findViewById<WheelView>(R.id.wheelView).adapter.itemsCount)
        view.findViewById<TextView>(R.id.tvOK).performClick()
        val fired = instance.firedEvents.last()
        assertEquals("confirm", fired.type)
        // The confirmed day comes back as epoch milliseconds in a Long. Reading it through the
        // local Calendar and comparing fields keeps the check free of the time zone.
        val day = Calendar.getInstance().apply { timeInMillis = fired.data["selectDate"] as Long }
        assertEquals(listOf(2024, Calendar.MARCH, 15), listOf(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH]))
        // The same view answers again after a confirm: its cancel button fires "cancel".
        view.findViewById<TextView>(R.id.tvCancel).performClick()
        assertEquals("cancel", instance.firedEvents.last().type)
    }

    @Test
    fun datePickerRangeDefaultsFollowTheGivenDates() {
        // no startDate: the range starts on January 1 of the selected year and includes the given end day
        val quarter = instance.createComponent("lxdatepicker", mapOf("selectDate" to "2024-3-15", "endDate" to "2024-3-31"))
        // 2024 is a leap year, so January 1 to March 31 is 31 + 29 + 31 = 91 days.
        assertEquals(91, quarter.hostView!!.findViewById<WheelView>(R.id.wheelView).adapter.itemsCount)
        // ... whatever order the props come in
        val year = instance.createComponent("lxdatepicker", mapOf("needWeekday" to false, "endDate" to "2022-12-31", "selectDate" to "2022-6-1"))
        // 2022 is not a leap year, so January 1 to December 31 gives 365 entries. Here endDate
        // comes before selectDate in the map.
        assertEquals(365, year.hostView!!.findViewById<WheelView>(R.id.wheelView).adapter.itemsCount)
    }

    @Test
    fun datePickerConfirmsWithoutSelectDateAndCancelsOncePerTouch() {
        // Only a title is given; confirm must still fire without any selectDate.
        val view = instance.createComponent("lxdatepicker", mapOf("title" to "日期")).hostView!!
        view.findViewById<TextView>(R.id.tvOK).performClick()
        assertEquals("confirm", instance.firedEvents.last().type)
        // Counting from this point leaves the earlier "confirm" out of the comparison.
        val before = instance.firedEvents.size
        // A down and an up at the same point 50 ms apart make one tap. Exactly one "cancel" must
        // follow, not one per motion event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(listOf("cancel"), instance.firedEvents.drop(before).map { it.type })
    }

    @Test
    fun dateSelectorAndItemSelectorAnswerWithTheirChoice() {
        // With year-only bounds 2020 to 2022, the year wheel holds 3 entries.
        val selector = instance.createComponent("lx-date-selector", mapOf("startDate" to "2020", "endDate" to "2022", "selectDate" to "2021-6-9"))
        assertEquals(3, selector.hostView!!.findViewById<WheelView>(R.id.wheelYear).adapter.itemsCount)
        selector.hostView!!.findViewById<TextView>(R.id.tvOK).performClick()
        val day = Calendar.getInstance().apply { timeInMillis = instance.firedEvents.last().data["selectDate"] as Long }
        // Calendar months start at zero, so the June in "2021-6-9" reads back as Calendar.JUNE.
        assertEquals(listOf(2021, Calendar.JUNE, 9), listOf(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH]))

        // Each list entry is a map with title and item_id. "current" matches the second entry.
        val items = instance.createComponent("lx-item-selector", mapOf("title" to "班级",
            "list" to listOf(mapOf("title" to "一班", "item_id" to "1"), mapOf("title" to "二班", "item_id" to "2")),
            "current" to mapOf("title" to "二班", "item_id" to "2")))
        val wheel = items.hostView!!.findViewById<WheelView>(R.id.wheelView)
        // The wheel index is zero-based, so the second entry is item 1.
        assertEquals(1, wheel.currentItem)
        items.hostView!!.findViewById<TextView>(R.id.tvOK).performClick()
        // The event carries the chosen entry as an OptionsPicker.OptionItem, not as a map.
        assertEquals("2", (instance.firedEvents.last().data["current"] as OptionsPicker.OptionItem).item_id)
    }

    @Test
    fun dateSelectorWithoutPropsOffersTheLastThirtyYears() {
        // With no props the year wheel has 31 entries.
        val years = instance.createComponent("lx-date-selector", mapOf()).hostView!!.findViewById<WheelView>(R.id.wheelYear)
        assertEquals(31, years.adapter.itemsCount)
        // The last index, 30, is the current year with the 年 suffix. The range therefore runs from
        // thirty years back up to this year.
        assertEquals("${Calendar.getInstance()[Calendar.YEAR]}年", years.adapter.getItem(30))
    }

    @Test
    fun itemSelectorKeepsACurrentGivenBeforeTheList() {
        // "current" is put ahead of "list" here, yet it still resolves to the second entry.
        val items = instance.createComponent("lx-item-selector", mapOf("current" to mapOf("title" to "二班", "item_id" to "2"),
            "list" to listOf(mapOf("title" to "一班", "item_id" to "1"), mapOf("title" to "二班", "item_id" to "2"))))
        assertEquals(1, items.hostView!!.findViewById<WheelView>(R.id.wheelView).currentItem)
        items.hostView!!.findViewById<TextView>(R.id.tvOK).performClick()
        assertEquals("2", (instance.firedEvents.last().data["current"] as OptionsPicker.OptionItem).item_id)
    }

    @Test
    fun webViewImageTapOpensTheImageViewer() {
        val web = instance.createComponent("lx-webview", mapOf()).hostView!!.findViewById<WebView>(R.id.webView)
        // loaded: the component injects its image-tap script, which calls the bridge when an image is tapped
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        // The bridge method's name is read from the script the page loaded, not written into the
        // test.
        val method = Regex("window\\.jsInterface\\.(\\w+)\\(").find(shadowOf(web).lastLoadedUrl)!!.groupValues[1]
        val bridge = shadowOf(web).getJavascriptInterface("jsInterface")
        // Only a method carrying @JavascriptInterface is reachable from page script, so the test
        // requires that annotation before it invokes the method.
        bridge.javaClass.getMethod(method, String::class.java).takeIf { it.isAnnotationPresent(JavascriptInterface::class.java) }!!
            .invoke(bridge, "{\"src\":\"https://example.org/n/1.jpg?w=2\",\"alt\":\"\"}")
        val next = shadowOf(instance.context as Activity).nextStartedActivity
        assertEquals(ImagePagerActivity::class.java.name, next.component!!.className)
        // The viewer receives the URL with its query string "?w=2" removed.
        assertEquals(listOf("https://example.org/n/1.jpg"), next.getStringArrayListExtra(ImagePagerActivity.INTENT_IMAGE_URLS))
    }

    @Test
    fun qrCodeShowsItsContent() {
        // The component is cast so that its drawn bitmap can be read.
        val qr = instance.createComponent("lx-qr-code", mapOf("content" to "https://example.org/card/7", "size" to 300)) as QrCodeComponent
        // A round trip: decoding the drawn code must give back the exact content string.
        assertEquals("https://example.org/card/7", QRCodeImageUtils.recognizeToText(qr.bitmap!!))
    }
}
