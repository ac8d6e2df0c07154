/*
 * Obtains a single device location through AMap and runs paged searches for points of interest
 * near it. initLocation first checks that the system location service is on, then that permission
 * is granted, prompting through a dialog or a runtime request. Only then is a location client
 * created, and its callback fills locationLiveData or throwableLiveData. searchPoi needs either an
 * explicit center or that stored fix. It searches within 5000 metres and the located city, and
 * reports pages through searchResultLiveData, currentPage and noMoreData. destroyLocation releases
 * the client.
 */
package com.dratevio.school.map.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.location.AMapLocationQualityReport
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.utils.LocationUtils
import com.dratevio.school.map.widget.LocationPermissionDialog
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.text.SimpleDateFormat
import java.util.Locale

import timber.log.Timber

class MapViewModel : BaseViewModel(), AMapLocationListener, PoiSearch.OnPoiSearchListener {
  companion object {
    private const val TAG = "MapViewModel"
    /**
     * Requested page size, and also the threshold below which a returned page is treated as the
     * last one.
     */
    const val PAGE_SIZE = 20

    private const val RC_LOCATION = 1000
  }

  /**
   * Created only after the service and permission checks pass; null before that and after
   * destroyLocation.
   */
  private var locationClient: AMapLocationClient? = null
  private var locationOption: AMapLocationClientOption? = null
  private var currentPage = 0

  /**
   * Latest successful fix; searchPoi reads its coordinates and city from here.
   */
  internal val locationLiveData = MutableLiveData<AMapLocation>()
  internal val searchResultLiveData = MutableLiveData<List<PoiItem>?>()
  internal var isNewSearch = true
  internal var noMoreData = false

  fun initLocation(activity: Activity) {
    checkLocationPermission(activity)
  }

  fun destroyLocation() {
    // After stopping, the client is destroyed and both references are cleared, so a later
    // requestLocation builds a fresh client.
    locationClient?.run { if (isStarted) stopLocation() }
    stopLocation()
    locationClient?.onDestroy()
    locationClient = null
    locationOption = null
  }

  fun searchPoi(
    context: Context,
    refresh: Boolean,
    center: LatLonPoint? = null,
    keyWord: String = ""
  ) {

    isNewSearch = refresh
    // An explicit center wins; the stored fix supplies the point only when center is null, and
    // with neither no search starts.
    var latLonPoint: LatLonPoint? = center
    if (latLonPoint == null && locationLiveData.value == null) {
      throwableLiveData.value = Exception("无法定位当前位置")
      return
    } else if (latLonPoint == null && locationLiveData.value != null) {
      val aMapLocation = locationLiveData.value!!
      latLonPoint = LatLonPoint(aMapLocation.latitude, aMapLocation.longitude)
    }

    // Example: refresh asks for page 1; after page 3 has arrived, a load-more call asks for page
    // 4.
    val page = if (refresh) 1 else currentPage + 1

    // The city always comes from the stored fix, even when a center is given, and is empty when no
    // fix exists.
    val city = locationLiveData.value?.city ?: ""
    var query = PoiSearch.Query(keyWord, "", city).apply {
      pageNum = page
      pageSize = PAGE_SIZE
      cityLimit = true
      isDistanceSort = true
    }

    val poiSearch = PoiSearch(context, query)

    poiSearch.setOnPoiSearchListener(this)

    // Limits results to a 5000 metre radius around latLonPoint.
    poiSearch.bound = PoiSearch.SearchBound(latLonPoint, 5000, true)

    poiSearch.searchPOIAsyn()
  }

  /**
   * Also re-entered after permission is granted, so the service check runs again before a fix is
   * requested.
   */
  fun checkLocationPermission(activity: Activity) {
    //先检查手机定位服务是否开启，若开启再检查应用权限
    if (!LocationUtils.isLocationServiceEnabled(activity)) {
      //提示开启手机定位服务
      LocationPermissionDialog(activity, 1, object : LocationPermissionDialog.OnClickButtonListener {
        override fun onClick(type: Int) {
          // Opens the system location settings with request code 999.
          LocationUtils.openLocationSettings(activity, 999)
        }
      }).show()
    } else {
      //检查定位权限
      requestLocationPermissions(activity)
    }
  }

  private fun requestLocationPermissions(activity: Activity) {
    // Permission already held: go straight to creating the client and starting the fix.
    if (LocationUtils.checkLocationPermissionGranted(activity)) {
      requestLocation(activity)
    } else {
      AndPermission.with(activity)
        .runtime()
        .permission(Permission.Group.LOCATION)
        .onGranted {
          checkLocationPermission(activity)
        }
        .onDenied {
          // If either location permission is permanently denied, a type 2 dialog offers the app
          // settings; otherwise the runtime request is shown again.
          if (AndPermission.hasAlwaysDeniedPermission(
              activity,
              listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
              )
            )
          ) {
            LocationPermissionDialog(activity, 2, object : LocationPermissionDialog.OnClickButtonListener {
              override fun onClick(type: Int) {
                LocationUtils.openAppSettings(activity, 999)
              }
            }).show()
          } else {
            requestLocationPermissions(activity)
          }
        }
        .start()
    }
  }

  private fun requestLocation(context: Context) {
    // The client receives the application context rather than the activity, and the option is
    // applied before the listener is set and locating starts.
    locationClient = AMapLocationClient(context.applicationContext).apply {
      locationOption = getDefaultOption()
      setLocationOption(locationOption)
      setLocationListener(this@MapViewModel)
      startLocation()
    }
  }

  private fun startLocation() {
    locationClient?.startLocation()
  }

  private fun stopLocation() {
    locationClient?.stopLocation()
  }

  /**
   * 获取默认option
   */
  private fun getDefaultOption(): AMapLocationClientOption {
    // isOnceLocation is set true below, so the client is asked for one fix rather than a stream at
    // the 2000 ms interval.
    val mOption = AMapLocationClientOption()
    // 设置定位模式为高精度模式
    mOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
    // 设置是否优先返回GPS定位结果
    mOption.isGpsFirst = false
    // 网络请求超时时间，单位是毫秒
    mOption.httpTimeOut = 30000
    // 设置定位间隔，单位是毫秒
    mOption.interval = 2000
    // 设置是否返回逆地理地址信息
    mOption.isNeedAddress = true
    // 设置是否单次定位
    mOption.isOnceLocation = true
    // 设置是否等待设备wifi刷新
    mOption.isOnceLocationLatest = false
    // This is a static call, so the protocol is set on the class rather than only on this option
    // object.
    AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP)
    //设置是否使用传感器
    mOption.isSensorEnable = false
    //设置是否开启wifi扫描
    mOption.isWifiScan = true
    //设置是否使用缓存定位
    mOption.isLocationCacheEnable = true
    //设置逆地理信息的语言
    mOption.geoLanguage = AMapLocationClientOption.GeoLanguage.DEFAULT

    return mOption
  }

  override fun onPoiSearched(result: PoiResult?, errorCode: Int) {
    if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
      // The page is read from the result, so currentPage moves only on success; a missing query
      // resets it to 0.
      currentPage = result?.query?.pageNum ?: 0
      if (result?.query != null) {
        var poiItems = result.pois
        if (!poiItems.isNullOrEmpty()) {
          searchResultLiveData.value = poiItems
          // Example: 20 items keep noMoreData false, while 7 items mark the end.
          noMoreData = poiItems.size < PAGE_SIZE
        } else {
          noMoreData = true
          searchResultLiveData.value = null
        }
      } else {
        noMoreData = true
        searchResultLiveData.value = null
      }
    } else {
      // On failure the error code goes into the message, and currentPage and the result LiveData
      // are left as they were.
      throwableLiveData.value = Exception("查询失败，错误码：$errorCode")
    }
  }

  override fun onPoiItemSearched(item: PoiItem?, errorCode: Int) {

  }

  /**
   * A null location or a nonzero errorCode (AMap reports a failed fix at 0,0) is a failure.
   */
  override fun onLocationChanged(location: AMapLocation?) {
    // Only a non-null location with errorCode 0 is stored; the stored value then feeds searchPoi.
    if (location != null && location.errorCode == 0) {
      locationLiveData.value = location
    } else {
      throwableLiveData.value = Exception("定位失败")
      Timber.tag(TAG).e("定位失败")
    }
  }

  /**
   * Builds a multi-line text for one fix, listing either its position and address or its error
   * fields. It then appends the quality report and logs the text at debug level under TAG.
   */
  private fun logLocation(location: AMapLocation) {
    val stringBuilder = StringBuilder()
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    if (location.errorCode == 0) {
      stringBuilder.append("定位成功\n")
      stringBuilder.append("定位类型: " + location.locationType + "\n")
      stringBuilder.append("经    度    : " + location.longitude + "\n")
      stringBuilder.append("纬    度    : " + location.latitude + "\n")
      stringBuilder.append("精    度    : " + location.accuracy + "米" + "\n")
      stringBuilder.append("提供者    : " + location.provider + "\n")

      stringBuilder.append("速    度    : " + location.speed + "米/秒" + "\n")
      stringBuilder.append("角    度    : " + location.bearing + "\n")
      // 获取当前提供定位服务的卫星个数
      stringBuilder.append("星    数    : " + location.satellites + "\n")
      stringBuilder.append("国    家    : " + location.country + "\n")
      stringBuilder.append("省            : " + location.province + "\n")
      stringBuilder.append("市            : " + location.city + "\n")
      stringBuilder.append("城市编码 : " + location.cityCode + "\n")
      stringBuilder.append("区            : " + location.district + "\n")
      stringBuilder.append("区域 码   : " + location.adCode + "\n")
      stringBuilder.append("地    址    : " + location.address + "\n")
      stringBuilder.append("兴趣点    : " + location.poiName + "\n")
      stringBuilder.append("定位时间: " + df.format(location.time) + "\n")
    } else {
      stringBuilder.append("定位失败" + "\n")
      stringBuilder.append("错误码:" + location.errorCode + "\n")
      stringBuilder.append("错误信息:" + location.errorInfo + "\n")
      stringBuilder.append("错误描述:" + location.locationDetail + "\n")
    }
    stringBuilder.append("***定位质量报告***").append("\n")
    stringBuilder.append("* WIFI开关：").append(
      if (location.locationQualityReport
          .isWifiAble
      ) "开启" else "关闭"
    ).append("\n")

    // Any status code not listed here gives the unknown-state text.
    val locationStatus: String = when (location.locationQualityReport.gpsStatus) {
      AMapLocationQualityReport.GPS_STATUS_OK -> "GPS状态正常"
      AMapLocationQualityReport.GPS_STATUS_NOGPSPROVIDER -> "手机中没有GPS Provider，无法进行GPS定位"
      AMapLocationQualityReport.GPS_STATUS_OFF -> "GPS关闭，建议开启GPS，提高定位质量"
      AMapLocationQualityReport.GPS_STATUS_MODE_SAVING -> "选择的定位模式中不包含GPS定位，建议选择包含GPS定位的模式，提高定位质量"
      AMapLocationQualityReport.GPS_STATUS_NOGPSPERMISSION -> "没有GPS定位权限，建议开启gps定位权限"
      else -> "未知状态"
    }

    stringBuilder.append("* GPS状态：").append(locationStatus).append("\n");
    stringBuilder.append("* GPS星数：").append(location.locationQualityReport.gpsSatellites).append("\n");
    stringBuilder.append("* 网络类型：" + location.locationQualityReport.getNetworkType()).append("\n");
    stringBuilder.append("* 网络耗时：" + location.locationQualityReport.getNetUseTime()).append("\n");
    stringBuilder.append("****************").append("\n");
    // This is the time the report was built, unlike the fix time formatted above.
    stringBuilder.append("回调时间: " + df.format(System.currentTimeMillis()) + "\n")
    Timber.tag(TAG).d("定位结果：%s", stringBuilder.toString())
  }
}
