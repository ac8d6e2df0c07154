/*
 * Lets a Weex page pick a place on a map. Each location update from the view model recentres the
 * map and searches nearby places into the list; a point and keyword returned by the search screen
 * re-run that search there. Tapping a place sends its title, address and coordinates as a "map"
 * action through a global "call" event on the Weex instance given to startActivity, then closes.
 * MapView needs every lifecycle callback forwarded by hand.
 */
package com.dratevio.school.map.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.map.viewmodel.MapViewModel
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.taobao.weex.WXSDKInstance
import java.lang.ref.WeakReference

/**
 * 地图选点：定位后列出附近地点，也可按关键词搜索；选中的地点经 "call" 事件交回打开它的页面。
 */
class MapActivity : AppBaseActivity<MapViewModel>(), View.OnClickListener {

    /**
     * Set from each location update; the search button does nothing until it is non-empty because
     * the search screen is opened for this city.
     */
    private var city = ""

    private val adapter: BaseQuickAdapter<PoiItem, BaseViewHolder> by lazy {
        object : BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.map_item_location) {
            override fun convert(helper: BaseViewHolder?, item: PoiItem?) {
                helper?.setText(R.id.tvLocationTitle, item?.title)
                // cityName, adName and snippet are joined with no separator; missing parts become
                // empty.
                helper?.setText(R.id.tvLocationDetail, "${item?.cityName ?: ""}${item?.adName ?: ""}${item?.snippet ?: ""}")
            }
        }.apply {
            setOnItemClickListener { adapter, _, position ->
                (adapter.getItem(position) as? PoiItem)?.let { onPlacePicked(it) }
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_map

    override fun initIntentData() {
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "选择位置"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSearch).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.rvNearby).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapView must receive onCreate with the saved state before use; onResume, onPause,
        // onSaveInstanceState and onDestroy below forward the rest.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
    }

    override fun onInitViewModel() {
        super.onInitViewModel()
        viewModel.locationLiveData.observe(this, Observer {
            city = it.city ?: ""
            moveTo(it.latitude, it.longitude)
            viewModel.searchPoi(this, true)
        })
        viewModel.searchResultLiveData.observe(this, Observer {
            // setNewData replaces the list, so each search shows only its own results.
            adapter.setNewData(it)
        })
    }

    override fun loadData() {
        viewModel.initLocation(this)
    }

    private fun moveTo(latitude: Double, longitude: Double) {
        // Zoom 17 is fixed; while map is null nothing moves.
        findViewById<MapView>(R.id.mapView).map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 17f))
    }

    /** 把选中的地点交给页面并关闭 */
    private fun onPlacePicked(item: PoiItem) {
        val bean = JavaCallJsBean().apply {
            action = "map"
            data["title"] = item.title ?: ""
            data["address"] = item.snippet ?: ""
            // A place with no point is sent with 0.0 coordinates rather than left out.
            data["latitude"] = item.latLonPoint?.latitude ?: 0.0
            data["longitude"] = item.latLonPoint?.longitude ?: 0.0
        }
        // If no instance was set or it has been collected, nothing is sent but the screen still
        // closes.
        instanceRef?.get()?.fireGlobalEventCallback("call", mapOf("json" to JSONUtils.toJSON(bean)))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SEARCH && resultCode == Activity.RESULT_OK) {
            // A result without "lat_lng" is ignored; a missing "key" becomes an empty keyword in
            // the search below.
            val point = data?.getParcelableExtra<LatLonPoint>("lat_lng") ?: return
            moveTo(point.latitude, point.longitude)
            viewModel.searchPoi(this, true, point, data.getStringExtra("key") ?: "")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()
            R.id.tvSearch -> if (city.isNotEmpty()) MapSearchActivity.showActivityForResult(this, city, RC_SEARCH)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Location is stopped before MapView and the activity are torn down.
        viewModel.destroyLocation()
        findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val RC_SEARCH = 1001

        /**
         * Weak so this shared field does not keep a closed page's instance alive; each
         * startActivity replaces it, so the result goes to the latest caller.
         */
        private var instanceRef: WeakReference<WXSDKInstance>? = null

        fun startActivity(context: Context, instance: WXSDKInstance) {
            instanceRef = WeakReference(instance)
            context.startActivity(Intent(context, MapActivity::class.java))
        }
    }
}
