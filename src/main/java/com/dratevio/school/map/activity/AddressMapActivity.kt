/*
 * Shows one fixed point on a 2D map. The caller passes longitude and latitude as intent extras.
 * initView centers the camera there and adds a marker, and the reset button animates back to the
 * same point. Every lifecycle callback is forwarded to the MapView, which needs them to render and
 * to release its resources.
 */
package com.dratevio.school.map.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.map.viewmodel.MapViewModel

class AddressMapActivity : AppBaseActivity<MapViewModel>(), View.OnClickListener {

    /**
     * Both coordinates default to 0.0 when the extra is absent, so a missing coordinate centers
     * the map at latitude 0, longitude 0.
     */
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    private var map: AMap? = null
    /**
     * Holds the camera as it was before initView moved it, so reset brings back that initial zoom
     * rather than any zoom the user has set since.
     */
    private var cameraPosition: CameraPosition? = null

    override fun getLayoutResId(): Int = R.layout.activity_address_map

    override fun initIntentData() {
        this.longitude = intent.getDoubleExtra("longitude", 0.0)
        this.latitude = intent.getDoubleExtra("latitude", 0.0)
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "学校地址"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivReset).setOnClickListener(this)

        this.map = findViewById<MapView>(R.id.mapView).map
        this.map?.uiSettings?.isZoomControlsEnabled = false

        cameraPosition = map?.cameraPosition
        map?.mapType = AMap.MAP_TYPE_NORMAL
        map?.setMapLanguage(AMap.CHINESE)
        // LatLng takes latitude first, the reverse of the order that the extras and showActivity
        // use.
        val lng = LatLng(latitude, longitude)
        // The map's current zoom is kept, and 18 is used only when the map or its camera position
        // is null.
        val zoom = map?.cameraPosition?.zoom ?: DEFAULT_ZOOM
        val camera =
            CameraUpdateFactory.newCameraPosition(CameraPosition(lng, zoom, 0f, 0f))
        map?.moveCamera(camera)

        // Anchoring at 0.5, 0.5 puts the icon's center, not its bottom edge, on the coordinate.
        val options = MarkerOptions()
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_icon_pointer))
            .position(LatLng(lng.latitude, lng.longitude))
            .draggable(false)

        map?.addMarker(options)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
    }

    override fun onInitViewModel() {

    }

    override fun onDestroy() {
        viewModel.destroyLocation()
        findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroy()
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

    override fun loadData() {
    }

    companion object {
        private const val DEFAULT_ZOOM = 18f

        /**
         * Arguments go longitude then latitude. Swapping them moves the marker elsewhere without
         * any error.
         */
        fun showActivity(context: Context, longitude: Double, latitude: Double) {
            val intent = Intent(context, AddressMapActivity::class.java)
            intent.putExtra("longitude", longitude)
            intent.putExtra("latitude", latitude)
            context.startActivity(intent)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()
            R.id.ivReset -> {
                val lng = LatLng(latitude, longitude)
                val camera =
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            lng,
                            cameraPosition?.zoom ?: DEFAULT_ZOOM,
                            0f,
                            0f
                        )
                    )
                map?.animateCamera(camera)
            }
        }
    }

}
