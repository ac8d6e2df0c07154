/*
 * Collects manual test actions for scanning, page opening, login, payment, upload, map, media
 * picking, JS updates, unzipping and share images, each started by a button in the layout. Every
 * button goes to onClick, which either starts an activity, calls a private test helper, or asks
 * for a runtime permission and continues in onGranted with a request code. The picker and scanner
 * results come back through onActivityResult under the same codes. Code 101 then fetches an upload
 * config, uploads the selected images and reports the returned object keys. Background work runs
 * in RxJava chains composed through RxHelper against this fragment, and outcomes appear as toasts
 * and Timber logs.
 */
package com.dratevio.school.test

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.dratevio.school.base.BaseFragment
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.common.oss.OssApiService
import com.dratevio.school.common.oss.UploadFileListener
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.oss.model.UploadConfigBean
import com.dratevio.school.common.pay.alipay.AliPayUtil
import com.dratevio.school.common.pay.alipay.IAliPayListener
import com.dratevio.school.common.pay.wxpay.IWXPayListener
import com.dratevio.school.common.pay.wxpay.WXPayParams
import com.dratevio.school.common.pay.wxpay.WXPayUtils
import com.dratevio.school.common.pay.wxpay.WeChatUtils
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.token.api.result.AccessTokenResponse
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.utils.ImagePicker
import com.dratevio.school.common.utils.PickOptionBuilder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.map.activity.AddressMapActivity
import com.dratevio.school.map.activity.MapActivity
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.share.ShareBitmapCreator
import com.dratevio.school.utils.DeviceUtils
import com.dratevio.school.utils.FileProvider7
import com.dratevio.school.utils.ImageUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.updater.ZipUtils
import com.dratevio.school.weex.updater.service.response.FileMd5
import com.dratevio.school.weex.updater.service.response.UpdateResponse
import com.dratevio.school.weex.utils.EventObserver
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import timber.log.Timber

/**
 * Implements the WeChat login result callbacks so that btnWeChatLogin can pass this fragment to
 * WeChatUtils.login and receive either the auth code or a failure message.
 */
class TestFragment : BaseFragment(), WeChatUtils.LoginResultListener {

  companion object {
    /**
     * Stores the scan result under the "scan_result" key that initArgs reads back; a null value is
     * allowed and turns into an empty string there.
     */
    fun create(scanResult: String?): TestFragment {
      val fragment = TestFragment()
      val bundle = Bundle()
      bundle.putString("scan_result", scanResult)
      fragment.arguments = bundle
      return fragment
    }

    private const val TAG = "TestFragment"
    /**
     * Request codes for the two storage-permission continuations in onGranted; they must differ
     * from 100 and 101, which onGranted also dispatches on.
     */
    private const val RC_UNZIP = 99999
    private const val RC_SHARE_IMAGE = 99998
  }

  /**
   * Set by initArgs before initView copies it into the URL field; it is never null, and an empty
   * string means no scan was passed in.
   */
  private var scanResult: String = ""
  /**
   * Holds the last config returned in testGetUploadConfig; only that success path writes it.
   */
  private var uploadConfig: UploadConfigBean? = null

  /**
   * A missing bundle and a missing key both fall back to an empty string, so initView never writes
   * null into the field.
   */
  override fun initArgs(bundle: Bundle?) {
    this.scanResult = bundle?.getString("scan_result") ?: ""
  }

  override fun getLayoutResId(): Int {
    return R.layout.fragment_test
  }

  override fun initData() {}

  override fun initView() {
    findViewById<EditText>(R.id.etUrl).setText(scanResult)

    // Inside run, this refers to the Button, so the label is needed to pass the fragment as the
    // listener.
    findViewById<Button>(R.id.btnScanUrl).run {
      this.setOnClickListener(this@TestFragment)
    }

    // Every button shares this fragment as its listener, and onClick tells them apart by view id.
    findViewById<Button>(R.id.btnOpenWeexPage).setOnClickListener(this)
    findViewById<Button>(R.id.btnOpenLogin).setOnClickListener(this)
    findViewById<Button>(R.id.btnOpenLocalLogin).setOnClickListener(this)
    findViewById<Button>(R.id.btnWeChatLogin).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestGateway).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestOss).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestWeChatPay).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestAliPay).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestSimpleMap).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestMap).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestPictureSelector).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestMediaSelector).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestVideoThumb).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestCommunity).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestBugly).setOnClickListener(this)
    findViewById<Button>(R.id.btnBackToMain).setOnClickListener(this)
    findViewById<Button>(R.id.btnCheckUpdate).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestUnZip).setOnClickListener(this)
    findViewById<Button>(R.id.btnTestGenerateShareImage).setOnClickListener(this)
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.btnScanUrl -> {
        // Scanning starts only from onGranted(100) after the camera group is granted; no denial
        // handler is registered, so a refusal does nothing.
        AndPermission.with(v.context)
          .runtime()
          .permission(Permission.Group.CAMERA)
          .onGranted {
            onGranted(100)
          }
          .start()
      }
      R.id.btnOpenWeexPage -> {
        // An empty URL shows a toast and returns before any page is started.
        val url = findViewById<EditText>(R.id.etUrl).text.toString()
        if (url.isEmpty()) {
          toastDefault("请扫描URL二维码或手动输入后再打开")
          return
        }

        // The container, if the layout has one, is detached from its parent and emptied before the
        // page opens; findViewById may return null, hence the check.
        val container = findViewById<FrameLayout>(R.id.container)
        if (container != null) {
          (container.parent as? ViewGroup)?.removeView(container)
          container.removeAllViews()
        }

        // activity!! throws if the fragment is no longer attached when the button is tapped.
        startActivity(
          IntentBuilder()
            .context(activity!!)
            .uri(url)
            .pageName("TestPage")
            .actionView("recipe/list")
            .moduleClass(CommonWeexModule::class.java)
            .buildIntent()
        )
      }
      R.id.btnOpenLogin -> {
        startActivity(
          IntentBuilder()
            .context(activity!!)
            .uri(WeexConstants.LOGIN_URL)
            .pageName("LoginPage")
            .moduleClass(CommonWeexModule::class.java)
            .buildIntent()
        )
      }
      R.id.btnOpenLocalLogin -> {
        startActivity(
          IntentBuilder()
            .context(activity!!)
            .uri(WeexConstants.LOGIN_URL)
            .pageName("LoginPage")
            .moduleClass(CommonWeexModule::class.java)
            .buildIntent()
        )
      }
      R.id.btnWeChatLogin -> {
        // The outcome arrives later through onWeChatCodeObtained or onWeChatLoginFail on this
        // fragment.
        WeChatUtils.login(activity!!, this)
      }
      R.id.btnTestGateway -> {
        testAccessToken()
      }
      R.id.btnTestOss -> {
        // After the storage grant, onGranted(101) opens a picker preselected with the images kept
        // in ImageHolder.
        AndPermission.with(v.context)
          .runtime()
          .permission(Permission.Group.STORAGE)
          .onGranted {
            onGranted(101)
          }
          .start()
      }
      R.id.btnTestWeChatPay -> {
        testWeChatPay()
      }
      R.id.btnTestAliPay -> {
        testAliPay()
      }
      R.id.btnTestSimpleMap -> {
        // Opens the address map at two fixed coordinate values.
        AddressMapActivity.showActivity(requireContext(), 108.40, 33.44)
      }
      R.id.btnTestMap -> {
        startActivity(Intent(requireContext(), MapActivity::class.java))
      }
      R.id.btnTestPictureSelector -> {
        // The three picker buttons differ only in the single, type and maxSelectNum flags and the
        // request code; onActivityResult handles each result under that same code (102, 103, 104).
        val pickOption = PickOptionBuilder()
          .single(false)
          .type(false)
          .maxSelectNum(3)
          .build()
        ImagePicker.pick(requireActivity(), pickOption, 102)
      }
      R.id.btnTestMediaSelector -> {
        val pickOption = PickOptionBuilder()
          .single(false)
          .type(true)
          .maxSelectNum(3)
          .build()
        ImagePicker.pick(requireActivity(), pickOption, 103)
      }
      R.id.btnTestVideoThumb -> {
        val pickOption = PickOptionBuilder()
          .single(true)
          .type(true)
          .maxSelectNum(1)
          .build()
        ImagePicker.pick(requireActivity(), pickOption, 104)
      }
      R.id.btnTestCommunity -> {
        // Loads the page script from a file URI under assets instead of a remote URL.
        startActivity(
          IntentBuilder()
            .context(activity!!)
            .uri("file://assets/community.js")
            .pageName("CommunityPage")
            .actionView("contact/page2")
            .moduleClass(CommonWeexModule::class.java)
            .buildIntent()
        )
      }
      R.id.btnTestBugly -> {
        // Throws out of the click handler on the main thread; nothing in this fragment catches it.
        throw Exception("测试Bugly通知异常")
      }
      R.id.btnBackToMain -> {
        // The target is an implicit action made from the package name plus ".main.home". CLEAR_TOP
        // removes activities above an existing instance, and tab_index selects tab 2. NEW_TASK is
        // required because the application context, not an activity, starts it.
        Intent(ContextHolder.getContext().packageName + ".main.home").apply {
          putExtra("tab_index", 2)
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          ContextHolder.getContext().startActivity(this)
        }
      }
      R.id.btnCheckUpdate -> {
        // Builds an update description locally instead of fetching it, using the current
        // millisecond time as the version string so each press carries a new value.
        val update = UpdateResponse.DataBean()
        val version = System.currentTimeMillis()
        update.time = version.toString()
        val pageArray = arrayOf(
          FileMd5().apply {
            this.page = "selectFriend.js"
            this.md5 = "088d4df8b2cb7486c1b89c2b1f1f6dd8"
          }, FileMd5().apply {
            this.page = "homeList.js"
            this.md5 = "0b3bd94380be796ac52b769c4b81bea6"
          }
        )
        // The two page entries, each a script name with an MD5 string, become the page list that
        // checkUpdateInfo compares against.
        update.page = pageArray.toList()
        // Registered before checkUpdateInfo starts so the result it publishes reaches this
        // observer; the observer is tied to this fragment's lifecycle, and it.first carries
        // success or failure.
        JSUpdater.updateResultLiveData.observe(this, EventObserver {
          if (it.first) {
            toastDefault("更新成功")
          } else {
            toastDefault("更新失败")
          }
        })
        JSUpdater.checkUpdateInfo(update)
      }
      R.id.btnTestUnZip -> {
        // Unzipping reads from the public Downloads folder, so it waits for the storage grant and
        // continues in onGranted(RC_UNZIP).
        AndPermission.with(v.context)
          .runtime()
          .permission(Permission.Group.STORAGE)
          .onGranted {
            onGranted(RC_UNZIP)
          }
          .start()
      }
      R.id.btnTestGenerateShareImage -> {
        // Share image generation waits for the storage grant and continues in
        // onGranted(RC_SHARE_IMAGE).
        AndPermission.with(v.context)
          .runtime()
          .permission(Permission.Group.STORAGE)
          .onGranted {
            onGranted(RC_SHARE_IMAGE)
          }
          .start()
      }
    }
  }

  /**
   * Registers the result listener with WXPayUtils.initialize first, then sends a fixed set of pay
   * parameters; the outcome arrives only through the listener methods.
   */
  private fun testWeChatPay() {
    // 初始化
    val wxAppId = "YOUR_WECHAT_APP_ID"//这里填自己的appId
    // The listener turns each outcome into a toast, and errors are also logged under TAG.
    WXPayUtils.initialize(activity!!, wxAppId, object : IWXPayListener {
      override fun paySuccess() {
        toastDefault("支付完成，请检查订单状态")
      }

      override fun payCancel() {
        toastDefault("用户中途取消")
      }

      override fun payError(errorMsg: String) {
        Timber.tag(TAG).e("payError: %s", errorMsg)
        toastDefault("支付失败")
      }
    })

    // 发起支付
    // 先检查是否安装微信和版本是否支持
    if (WXPayUtils.isWXAppInstalledAndSupported) {

      //传入和后台约定好的的支付参数执行调起微信支付
      val params = WXPayParams()
      params.appid = "YOUR_WECHAT_APP_ID"//微信 AppID
      params.partnerid = "YOUR_MERCHANT_ID" // appid 对应商户号
      params.prepayid = "wx13101943314655924a0bc3893723051091";// 预支付交易会话 ID
      params.noncestr = "JtLLkRwyrc4ALFtiLHM5H6hVeqhLQ4zj"; // 随机字符串
      params.timestamp = "1555121995";// 时间戳
      params.packageValue = "Sign=WXPay"; // 数据仅为"Sign=WXPay"
      params.sign = "A4ED53DEEBA4BBB6EAF51F4B213F6FDE";// 订单签名串
      // Runs only after the install and version check has passed; otherwise the not-installed
      // string resource is shown and no payment starts.
      WXPayUtils.pay(params)
    } else {
      //没有安装微信或版本不支持时提示
      toastDefault(R.string.payment_wechat_not_installed)
    }
  }

  /**
   * Follows the same order as testWeChatPay: initialize with a listener, then pay. No install
   * check is made here.
   */
  private fun testAliPay() {
    // 初始化
    AliPayUtil.getInstance().initialize(activity, object : IAliPayListener {
      override fun paySuccess() {
        toastDefault("支付完成，请检查订单状态")
      }

      override fun payCancel() {
        toastDefault("用户中途取消")
      }

      override fun payError(errorMsg: String) {
        Timber.tag(TAG).e("payError: %s", errorMsg)
        toastDefault("支付失败")
      }
    })

    // 发起支付
    val orderInfo = "alipay_sdk=alipay-sdk-php-20180705&app_id=YOUR_ALIPAY_APP_ID&biz_content=%7B%22timeout_express%22%3A%2290m%22%2C%22total_amount%22%3A%220.01%22%2C%22body%22%3A%22%E6%94%AF%E4%BB%9822%E5%90%8D%E7%A7%B0%22%2C%22subject%22%3A%22%E6%94%AF%E4%BB%9822%E5%90%8D%E7%A7%B0%22%2C%22out_trade_no%22%3A%2220190413103943-pqk9LVUNsw2%22%2C%22time_expire%22%3A%222019-04-13+12%3A28%22%2C%22goods_type%22%3A%220%22%2C%22passback_params%22%3A%22TODO%22%2C++%7D&charset=UTF-8&format=json&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=2019-04-13+11%3A28%3A31&version=1.0&sign=IzNQvGFd%2F5TrSf6ReigmeBTZEs0Ry2kgFRjIGd%2FCGhDBj%2Fua9NtwB%2BKNJycNH4Qko2NvOkVTmohvX%2Bm6IAyeI474dZ1eaQHzQFNGfr%2Be8LvJXp%2FyMBvJ%2BSnzjkoCjgXlyABEcJNZJvZT8Rlc6Zrp9ml91G2DWQwpGbOGfQNh8PFP5L6LAIrEkZwQexb0yyNoquen57WuqJlxlCtIEkHZUqCQSx4ADcNvTMSUh%2FiaAIse5pNYyZCg0b%2BFQbaAZ8HWL6ZZjnrqmV2fKU3ej%2B1dRV8qwsUFGj4ixtnCc2aoM6L9K9vVUBAraJO3boa08xx1%2B1AFtIzJEuckqYZuBHMEog%3D%3D"
    // The whole signed order string is handed to pay as is, and the result comes back through the
    // listener registered just above.
    AliPayUtil.getInstance().pay(orderInfo)
  }

  /**
   * Wraps the code as action "login" with a data map holding "code", serializes it with JSONUtils
   * and only logs the JSON under the "Weex" tag; nothing here sends it on.
   */
  override fun onWeChatCodeObtained(code: String) {
    val javaCallJsResponse = JavaCallJsBean()
    javaCallJsResponse.action = "login"
    javaCallJsResponse.data = mapOf("code" to code)
    val js = JSONUtils.toJSON(javaCallJsResponse)
    Timber.tag("Weex").e(js)
  }

  /**
   * Logs the failure message and shows a fixed toast; the message itself is not shown to the user.
   */
  override fun onWeChatLoginFail(errorMsg: String) {
    Timber.tag("Weex").e(errorMsg)
    toastDefault("微信授权登录失败")
  }


  /**
   * Continuation for the permission requests in onClick. Codes 100 and 101 start activities whose
   * results return to onActivityResult under the same code, while RC_UNZIP and RC_SHARE_IMAGE do
   * their work directly.
   */
  private fun onGranted(requestCode: Int) {
    when (requestCode) {
      100 -> {
        // Request code 100 routes the scanner result to the first branch of onActivityResult.
        QRCodeScanHelper.openQRScanner(this, 100)
      }
      101 -> {
        // Preselects the previous selection from ImageHolder and allows up to 3 items, with camera
        // capture shown, so the images used for the upload test can be adjusted rather than picked
        // from scratch.
        val pickOption = PickOptionBuilder()
          .showCamera(true)
          .maxSelectNum(3)
          .selectedMedias(ImageHolder.images())
          .single(false)
          .build()

        ImagePicker.pick(requireActivity(), pickOption, 101)
      }
      RC_UNZIP -> {
        // Each archive in the public Downloads folder is extracted into a sibling folder named
        // after the file without its extension, for example weexJS.zip into Downloads/weexJS.
        listOf(
          File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "测试.zip"),
          File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "weexJS.zip")
        ).forEach { file ->
          val output = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
          testUnzip(FileInputStream(file), File(output, file.nameWithoutExtension))
        }
      }
      RC_SHARE_IMAGE -> {
        testGenerateShareImage()
      }
    }
  }

  /**
   * Handles the scanner result under 100 and the picker results under 101 to 104; any other code
   * is ignored.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      100 -> {
        // A null data intent skips the whole branch. The helper reads the scan text from
        // resultCode and data, and a null result opens the page with an empty URI.
        data?.let {
          val scanResult = QRCodeScanHelper.obtainScanResult(resultCode, it)
          findViewById<EditText>(R.id.etUrl).setText(scanResult)

          // Two fixed key/value params are passed to the opened page along with the scanned URI.
          val params = hashMapOf<String, Any>(
            Pair("A", "123"), Pair("B", "456")
          )
          startActivity(
            IntentBuilder()
              .context(activity!!)
              .uri(scanResult ?: "")
              .pageName("TestPage")
              .actionView("contact/page2")
              .moduleClass(CommonWeexModule::class.java)
              .params(params)
              .buildIntent()
          )
        }
      }
      101 -> {
        if (resultCode == Activity.RESULT_OK) {
          // A non-empty result replaces the ImageHolder selection. An empty one keeps the earlier
          // selection, and testGetUploadConfig still runs with whatever ImageHolder holds.
          val result = PictureSelector.obtainMultipleResult(data)
          if (!result.isNullOrEmpty()) {
            ImageHolder.setImages(result)
          }
          Timber.tag(TAG).e("获取图片数量：%d", ImageHolder.images().size)
          testGetUploadConfig()
        }
      }
      102 -> {
        if (resultCode == Activity.RESULT_OK) {
          data?.let {
            // Each picked item is only logged as JSON; nothing else is done with it.
            PictureSelector.obtainMultipleResult(it).forEach { media: LocalMedia ->
              Timber.tag(TAG).e(JSONUtils.toJSON(media))
            }
          }
        }
      }
      103 -> {
        if (resultCode == Activity.RESULT_OK) {
          data?.let {
            // Same handling as 102: each picked item is serialized and logged under TAG.
            PictureSelector.obtainMultipleResult(it).forEach { media: LocalMedia ->
              Timber.tag(TAG).e(JSONUtils.toJSON(media))
            }
          }
        }
      }
      104 -> {
        if (resultCode == Activity.RESULT_OK) {
          data?.let {
            val videos = PictureSelector.obtainMultipleResult(it)
            // Only the first item is used, and only when its MIME type starts with "video", so an
            // image picked here is ignored.
            if (!videos.isNullOrEmpty()) {
              val video = videos[0]
              val mimeType = video.mimeType
              if (mimeType.startsWith("video")) {
                val videoPath = video.realPath
                getVideoThumb(videoPath)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Decodes and saves the thumbnail on an io thread, then shows it on the main thread through a
   * FileProvider7 URI. The cache folder is created if missing, and each file name carries the
   * current millisecond time so earlier covers are not overwritten. Any error, including one from
   * requireContext, goes to the error consumer and is only logged.
   */
  private fun getVideoThumb(videoPath: String) {
    Observable.just(videoPath)
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .map {
        val path = VideoUtils.getVideoCachePath(requireContext())
        val folder = File(path)
        if (!folder.exists()) {
          folder.mkdirs()
        }
        val saveFile =
          folder.absolutePath + "/video_cover_${System.currentTimeMillis()}.jpg"
        // The 200 by 200 values are passed to the decoder as size arguments, and saveImage then
        // writes the bitmap at quality 100.
        val bitmap = VideoUtils.decodeThumbBitmapForFile(it, 200, 200)
        return@map ImageUtils.saveImage(bitmap, saveFile, 100)
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        findViewById<ImageView>(R.id.ivVideoThumb)
          .setImageURI(FileProvider7.getUriForFile(requireContext(), it))
      }, {
        Timber.tag(TAG).e(it)
      })
  }

  /**
   * Shows a loading dialog, fetches the upload config, then uploads every image in ImageHolder by
   * its realPath. The dialog is dismissed on upload completion, on upload error, and on a config
   * fetch error. A response whose payload is not an UploadConfigBean fails the cast inside map and
   * ends in the error consumer.
   */
  private fun testGetUploadConfig() {
    showLoadingDialog("上传中……", R.drawable.loading)
    val service = XRetrofitManager.Get().get(OssApiService::class.java)
    val timestamp = 1002
    service.getUploadConfig(timestamp, GlobalTokenHolder.getAccessToken())
      .compose(RxHelper.compose(this))
      .map { ResponseHandler.handleResponse(it) as UploadConfigBean }
      .subscribe({ uploadConfig ->
        this@TestFragment.uploadConfig = uploadConfig
        Timber.tag(TAG).e("获取上传OSS配置参数：%s", JSONUtils.toJSON(uploadConfig))
        // ImageHolder keeps insertion order, so paths are uploaded in the order they were picked.
        val selectedImages = ImageHolder.images().map { it.realPath }
        OssUploadHelper.uploadSyncFile(
          uploadConfig,
          selectedImages,
          object : UploadFileListener {
            // Progress is only logged; percent and index are not shown in the UI.
            override fun onUploadProgressChanged(percent: Int, index: Int) {
              Timber.tag(TAG).d("上传进度：$percent%")
            }

            override fun onUploadComplete(objectKeys: Set<String>) {
              // Upload callbacks may arrive off the main thread, so dialog and toast work is
              // posted to the UI thread. If the activity is gone, the dialog is not dismissed.
              activity?.runOnUiThread {
                dismissLoadingDialog()
                toastDefault("上传成功")
                // After a successful upload, the returned object keys are reported through
                // testUploadLog, which shows its own loading dialog.
                testUploadLog(objectKeys)
              }
            }

            // The throwable is logged in full, but a toast appears only when it carries a message.
            override fun onError(throwable: Throwable) {
              Timber.tag(TAG).e(throwable)
              activity?.runOnUiThread {
                dismissLoadingDialog()
                throwable.message?.let {
                  toastDefault(it)
                }
              }
            }

            override fun onCancel() {
            }
          })
      }, {
        Timber.tag(TAG).e(it)
        dismissLoadingDialog()
        it.message?.let { msg ->
          toastDefault(msg)
        }
      })
  }

  /**
   * Serializes the object key set to a JSON string and sends it with a device description built as
   * manufacturer, a space, then model. handleBaseResponse in map routes a failed response to the
   * error consumer, which dismisses the dialog and toasts the message.
   */
  internal fun testUploadLog(files: Set<String>) {
    showLoadingDialog(drawableResId = R.drawable.loading)
    val service = XRetrofitManager.Get().get(OssApiService::class.java)
    val uploadObjects = JSONUtils.toJSON(files)
    val stepDesc = "${DeviceUtils.getManufacturer()} ${DeviceUtils.getModel()}"

    service.uploadFileLog(uploadObjects, stepDesc, accessToken = GlobalTokenHolder.getAccessToken())
      .compose(RxHelper.compose(this))
      .map {
        ResponseHandler.handleBaseResponse(it)
      }
      .subscribe({
        dismissLoadingDialog()
        toastDefault("操作成功")
      }, {
        Timber.tag(TAG).e(it)
        dismissLoadingDialog()
        it.message?.let { msg ->
          toastDefault(msg)
        }
      })
  }

  /**
   * Fetches an access token through TokenApi and only logs the unwrapped DataBean as JSON. A
   * payload of another type fails the cast and is logged by the error consumer.
   */
  private fun testAccessToken() {
    XRetrofitManager.Get()
      .get(TokenApi::class.java)
      .getAccessToken()
      .compose(RxHelper.compose(this))
      .map {
        ResponseHandler.handleResponse(it) as AccessTokenResponse.DataBean
      }
      .subscribe({
        Timber.tag(TAG).e(JSONUtils.toJSON(it))
      }, {
        Timber.tag(TAG).e(it)
      })
  }

  /**
   * Creates the output folder, extracts the archive at the file's path and emits true once before
   * completing. Any exception from extraction becomes onError and is only logged.
   */
  private fun testUnzip(zipFile: File, outPath: File) {
    Observable.create<Boolean> {
      if (!outPath.exists()) {
        outPath.mkdirs()
      }
      try {
        val inPath = zipFile.absolutePath
        val opPath = outPath.absolutePath
        ZipUtils.unZipFile(inPath, opPath)
        it.onNext(true)
        it.onComplete()
      } catch (e: Exception) {
        it.onError(e)
      }
    }.compose(RxHelper.compose(this))
      .subscribe({
        if (it) {
          toastDefault(if (it) "解压缩成功" else "解压缩失败")
        }
      }, {
        Timber.tag(TAG).e(it)
      })
  }

  /**
   * Same flow as the file overload, but reads the archive from the given stream; RC_UNZIP calls
   * this one with a FileInputStream for each archive.
   */
  private fun testUnzip(inputStream: InputStream, outPath: File) {
    Observable.create<Boolean> {
      if (!outPath.exists()) {
        outPath.mkdirs()
      }
      try {
        val opPath = outPath.absolutePath
        ZipUtils.unZipFile(inputStream, opPath)
        it.onNext(true)
        it.onComplete()
      } catch (e: Exception) {
        it.onError(e)
      }
    }.compose(RxHelper.compose(this))
      .subscribe({
        if (it) {
          toastDefault(if (it) "解压缩成功" else "解压缩失败")
        }
      }, {
        Timber.tag(TAG).e(it)
      })
  }

  /**
   * Passes fixed user name, avatar URL, description and caption values to
   * ShareBitmapCreator.createBitmapAsync along with this fragment. The callback's first argument
   * is shown as a toast when non-empty, and otherwise the save-error string resource is shown.
   */
  private fun testGenerateShareImage() {
    val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    val file = File(path, "share.png")

    val userName = "小明小明小明小明小明小明小明小明小明小明小明小明小明小明小明小明小明小明小明小明🎈"
    val avatar = "http://tx.haiqq.com/uploads/allimg/c170303/14X4MaEN10-4S19.jpg"

    val desc = "hello world,hello world,hello world,hello world,hello world"
    val code = "扫一扫上面的二维码图案，加我好友"
    ShareBitmapCreator.createBitmapAsync(this,
      '1',
      userName,
      avatar,
      "1",
      desc,
      code) { s, th ->
      if (!TextUtils.isEmpty(s)) {
        toastDefault(s.toString())
      } else {
        toastDefault(ContextHolder.getContext().getString(R.string.text_save_error))
      }
    }
  }

  /**
   * A process-wide holder, so the picked images outlive this fragment instance and can preselect
   * the next pick. The linked set keeps insertion order and drops entries that LocalMedia equality
   * treats as duplicates.
   */
  private object ImageHolder {
    private val images = linkedSetOf<LocalMedia>()

    /**
     * Replaces the whole selection rather than merging, so the set always matches the latest
     * non-empty pick.
     */
    fun setImages(imagePaths: List<LocalMedia>) {
      images.clear()
      images.addAll(imagePaths)
    }

    /**
     * Returns a copy, so callers cannot change the held set through the returned list.
     */
    fun images(): List<LocalMedia> {
      return images.toList()
    }
  }
}
