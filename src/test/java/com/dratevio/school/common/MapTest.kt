/*
 * Exercises the map screens under Robolectric, with AMap's network answers fed in by hand. Each
 * test starts from a plain caller activity, calls a screen's static launcher, and builds the
 * started intent into the real activity. Search and location results are pushed straight into the
 * screen's ViewModel callbacks. The main looper is then idled so LiveData reaches the views, and
 * the list is measured and laid out by hand so there are view holders to click. Results are read
 * from the activity's result intent or, for the picker, from the events its Weex instance fired.
 */
package com.dratevio.school.common

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.MapView
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.map.activity.AddressMapActivity
import com.dratevio.school.map.activity.MapActivity
import com.dratevio.school.map.activity.MapSearchActivity
import com.dratevio.school.map.viewmodel.MapSearchViewModel
import com.dratevio.school.map.viewmodel.MapViewModel
import com.dratevio.school.weex.base.BaseWeexEvent
import com.taobao.weex.WXSDKInstance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The address map opens at its point; place search takes AMap's answer, pages on, and returns the picked place; the picker gives the page its pick. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Kotlin runs initializers in declaration order, so this runs before caller is built. JUnit
     * creates a new instance for each test, so it runs once per test.
     */
    init { ContextHolder.initial(RuntimeEnvironment.getApplication()) } // App's part (App is not in the build yet)
    /**
     * Each test gets its own caller, so nextStartedActivity only holds what that test started.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun addressMapOpensAtThePoint() {
        // The arguments go longitude first: 120.12 is checked below as the longitude and 30.27 as
        // the latitude.
        AddressMapActivity.showActivity(caller, 120.12, 30.27)
        val map = Robolectric.buildActivity(AddressMapActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
            .findViewById<MapView>(R.id.mapView).map
        // A tolerance of 1e-5 degrees absorbs rounding in the camera position.
        map.cameraPosition.target.let { assertEquals(30.27, it.latitude, 1e-5); assertEquals(120.12, it.longitude, 1e-5) }
    }

    @Test
    fun placeSearchReturnsThePickedPlace() {
        // 7 is the request code. The city string is the same one used as the query's city below.
        MapSearchActivity.showActivityForResult(caller, "杭州市", 7)
        val screen = Robolectric.buildActivity(MapSearchActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The search is started from the keyboard's search action, so the test fires that action
        // on the field after setting the text.
        screen.findViewById<EditText>(R.id.etKeyword).apply { setText("大学") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // AMap's servers can't be reached here: the test gives the answer they would
        val query = PoiSearch.Query("大学", "", "杭州市").apply { pageNum = 1 }
        val place = PoiItem("B0", LatLonPoint(30.26, 120.12), "浙江大学", "余杭塘路866号")
        ViewModelProvider(screen)[MapSearchViewModel::class.java]
            .onPoiSearched(PoiResult.createPagedResult(query, null, null, null, 20, 1, arrayListOf(place)), AMapException.CODE_AMAP_SUCCESS)
        ShadowLooper.idleMainLooper()
        // measure(0, 0) uses UNSPECIFIED specs. The explicit layout then gives the list a size, so
        // it binds position 0.
        val list = screen.findViewById<RecyclerView>(R.id.rvSearchResult).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The result carries the picked point under lat_lng and the typed keyword under key, not
        // the place's name.
        val data = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(listOf(LatLonPoint(30.26, 120.12), "大学"), listOf(data.getParcelableExtra<LatLonPoint>("lat_lng"), data.getStringExtra("key")))
    }

    @Test
    fun aFailedFurtherPageIsAskedForAgainOnATap() {
        MapSearchActivity.showActivityForResult(caller, "杭州市", 7)
        val screen = Robolectric.buildActivity(MapSearchActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        screen.findViewById<EditText>(R.id.etKeyword).apply { setText("大学") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val vm = ViewModelProvider(screen)[MapSearchViewModel::class.java]
        // Twenty places with a page count of 2 leave more to load, so a load-more footer follows
        // them at adapter position 20.
        val places = (1..20).mapTo(ArrayList()) { PoiItem("B$it", LatLonPoint(30.26, 120.12), "大学$it", "") }
        vm.onPoiSearched(PoiResult.createPagedResult(PoiSearch.Query("大学", "", "杭州市").apply { pageNum = 1 }, null, null, null, 20, 2, places), AMapException.CODE_AMAP_SUCCESS)
        ShadowLooper.idleMainLooper()
        val list = screen.findViewById<RecyclerView>(R.id.rvSearchResult)
        // The footer is found afresh each time by scrolling to it and laying out at an exact
        // 1080x1920. Its holder is rebound after each state change, so an old reference would show
        // stale views.
        val footer = {
            list.scrollToPosition(20)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(20)!!.itemView
        }
        footer()
        ShadowLooper.idleMainLooper() // the list's end asks for page 2, and AMap answers with a network error
        // A failed page arrives as a null result with an IO error code, which should switch the
        // footer to its failure view.
        vm.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION)
        ShadowLooper.idleMainLooper()
        footer().let {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.load_more_load_fail_view).visibility)
            // Tapping the failure view asks for page 2 again, so the loading view is expected
            // next.
            it.performClick()
        }
        assertEquals(View.VISIBLE, footer().findViewById<View>(R.id.load_more_loading_view).visibility)
    }

    @Test
    fun pickerGivesThePageThePickedPlace() {
        // A bare instance stands for the page. The events fired on it are read at the end to find
        // the pick.
        val page = WXSDKInstance(caller)
        // This JSON goes through BaseWeexEvent the same way a page's call would, and it starts
        // MapActivity from the caller.
        BaseWeexEvent(caller, page).call("""{"action":"native","data":{"path":"map"}}""", null) // the page's "map" action
        // The permission is granted before the picker is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // the user allows location
        val picker = Robolectric.buildActivity(MapActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val map = picker.findViewById<MapView>(R.id.mapView).map
        // AMap's location and search servers can't be reached here: the test gives the answers they would
        val vm = ViewModelProvider(picker)[MapViewModel::class.java]
        // A location fix at 30.27, 120.12 should centre the map there once the looper has run.
        vm.onLocationChanged(AMapLocation("lbs").apply { latitude = 30.27; longitude = 120.12; city = "杭州市" })
        ShadowLooper.idleMainLooper()
        map.cameraPosition.target.let { assertEquals(30.27, it.latitude, 1e-5); assertEquals(120.12, it.longitude, 1e-5) }
        // the place search screen's answer moves the map there
        picker.findViewById<View>(R.id.tvSearch).performClick()
        val search = shadowOf(picker).nextStartedActivityForResult
        assertEquals(MapSearchActivity::class.java.name, search.intent.component!!.className)
        // receiveResult delivers the search screen's answer straight to the picker. Its longitude
        // of 120.13 differs from the fix's 120.12, so the camera move can be seen.
        shadowOf(picker).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("lat_lng", LatLonPoint(30.26, 120.13)).putExtra("key", "大学"))
        map.cameraPosition.target.let { assertEquals(30.26, it.latitude, 1e-5); assertEquals(120.13, it.longitude, 1e-5) }
        val place = PoiItem("B0", LatLonPoint(30.26, 120.12), "浙江大学", "余杭塘路866号")
        // The nearby list is fed the same way as the search screen, then laid out at 1080x960.
        vm.onPoiSearched(PoiResult.createPagedResult(PoiSearch.Query("大学", "", "杭州市").apply { pageNum = 1 }, null, null, null, 20, 1, arrayListOf(place)), AMapException.CODE_AMAP_SUCCESS)
        ShadowLooper.idleMainLooper()
        val list = picker.findViewById<RecyclerView>(R.id.rvNearby).apply { measure(0, 0); layout(0, 0, 1080, 960) }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The pick returns as the last "call" event, whose json holds action map. Its coordinates
        // are the picked item's (120.12), not the searched point's (120.13).
        val pick = JSONObject(page.firedEvents.last { it.type == "call" }.data["json"] as String)
        assertEquals("map", pick.getString("action"))
        pick.getJSONObject("data").let { assertEquals(listOf("浙江大学", "余杭塘路866号", 30.26, 120.12), listOf(it["title"], it["address"], it["latitude"], it["longitude"])) }
        // Picking a place also finishes the picker.
        assertTrue(picker.isFinishing)
    }
}
