/*
 * Hosts a WebView inside a Weex component that shows rich-editor HTML supplied through the "data"
 * prop. setData hands the content to a RichEditorViewModel scoped to the hosting WeexActivity. The
 * component observes that model, wraps each delivered content string in a minimal HTML page and
 * loads it, and shows or hides the activity's dialog from the load-status stream. After each page
 * load, a script gives every img a click handler that posts its src and alt to the "jsInterface"
 * bridge, whose listener opens a video player or an image pager. Activity lifecycle callbacks
 * pause, resume and tear down the WebView.
 */
package com.dratevio.school.weex.component

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProviders

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.common.image.ImagePagerActivity
import com.dratevio.school.common.utils.MediaChecker
import com.dratevio.school.common.web.JsInteraction
import com.dratevio.school.common.web.TbsReaderActivity
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewEventListener
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.utils.DensityUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.video.VideoPlayerActivity
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.RichEditorViewModel
import com.dratevio.school.weex.WeexActivity
import com.dratevio.school.weex.utils.EventObserver
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer
import com.yanzhenjie.permission.PermissionInterceptor

import timber.log.Timber

class WebViewer(instance: WXSDKInstance, parent: WXVContainer<*>, basicComponentData: BasicComponentData<*>) :
    WXComponent<View>(instance, parent, basicComponentData) {

    private var webView: WebView? = null
    /**
     * Root FrameLayout inflated from component_web_viewer. The WebView is re-added here when
     * full-screen video ends.
     */
    var component: FrameLayout? = null
    /**
     * Receives the WebChromeClient's custom full-screen view. It is made visible only while such a
     * view is shown.
     */
    var videoView: FrameLayout? = null
    private var data: String? = null
    /**
     * Stays null when the host context is not a WeexActivity. In that case setData has no effect
     * and the dialog is never toggled.
     */
    private var richEditorViewModel: RichEditorViewModel? = null

    override fun initComponentHostView(context: Context): View {
        val view = View.inflate(context, R.layout.component_web_viewer, null)
        // Safe cast, so the view-model wiring below runs only for a WeexActivity host.
        val activity: WeexActivity? = context as? WeexActivity
        component = view as FrameLayout
        webView = component?.findViewById(R.id.webView)
        videoView = component?.findViewById(R.id.videoView)
        webView?.let { init(it) }

        activity?.let {
            // Scoped to the activity, so anything else that requests RichEditorViewModel from this
            // activity gets the same instance.
            richEditorViewModel = ViewModelProviders.of(it).get(RichEditorViewModel::class.java)
            richEditorViewModel?.handleContentLiveData?.observe(it, EventObserver {
                // Lets long words wrap and scales images to the page width while keeping their
                // aspect ratio. For example, content "<p>hi</p>" becomes the body of this page
                // unchanged.
                data = "<html>" +
                        "<header>" +
                        "<style type=\"text/css\">" +
                        "body{word-wrap:break-word;}" +
                        "img{width:100%;height:auto}" +
                        "</style>" +
                        "</header>" +
                        "<body>$it</body>" +
                        "</html>"
                data?.let {
                    it1 ->
                    webView?.loadDataWithBaseURL(null, it1, "text/html", "UTF-8", null)
                }
            })
            // true shows the activity's dialog and false dismisses it.
            richEditorViewModel?.loadStatusLiveData?.observe(it, EventObserver { flag ->
                if (flag) {
                    it.dialogShow()
                } else {
                    it.dialogDismiss()
                }
            })
        }

        // component was assigned from the inflated view above, so the assertion holds.
        return component!!
    }

    private fun init(webview: WebView) {
        if (Build.VERSION.SDK_INT >= 19) {
            // Remote debugging follows the app's FLAG_DEBUGGABLE bit, so it is on only for
            // debuggable builds. The guard is needed because this call exists from API 19.
            WebView.setWebContentsDebuggingEnabled(0 != (webview.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        }
        webview.settings.apply {
            javaScriptEnabled = true
            // 支持DOM存储API
            domStorageEnabled = true
            setDefaultTextEncodingName("utf-8")
            // Appends " android" to the default user agent string that servers and page scripts
            // see.
            userAgentString += " android"
            javaScriptCanOpenWindowsAutomatically = true
            //html中的内容要显示，必须要支持界面的元素必须要支持DOM API
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            setAppCacheEnabled(true)
            // Lets embedded media start without a user tap.
            mediaPlaybackRequiresUserGesture = false
        }

        webview.webChromeClient = object : WebChromeClient() {
            private var myView: View? = null
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                (webview.parent as ViewGroup).removeView(webview)
                videoView?.addView(view)
                videoView?.visibility = View.VISIBLE
                myView = view
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                // A hide without a prior show must not re-add the WebView, because adding a view
                // that still has a parent throws.
                if (myView != null) {
                    videoView?.removeAllViews()
                    // addView appends the WebView as the last child of component.
                    component?.addView(webview)
                    videoView?.visibility = View.GONE
                    myView = null
                }
            }
        }

        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var canOpen = false
                if (url.contains("?")) {
                    val str = url.split("\\?".toRegex()).dropLastWhile {
                        it.isEmpty()
                    }.toTypedArray()
                    if (str.size > 1) {
                        canOpen = str[1].contains("target=blank")
                    }
                }
                if (canOpen) {
                    if (TbsReaderActivity.canOpen(url.substringBeforeLast("?"))) {
                        TbsReaderActivity.showActivity(context, url.substringBeforeLast("?"))
                    } else {
                        // Otherwise WebViewActivity opens the full URL, query included.
                        val build = WebViewParameter.WebParameterBuilder().setUrl(url)
                            .setShowWebPageTitle(true)
                            .setReloadable(true)
                            .setAllowAutoStartPlayMedia(true)
                            .setShowProgress(true)
                            .setCanHistoryGoBackOrForward(true)
                            .setAllowAutoStartPlayMedia(true)
                            .build()
                        WebViewActivity.showActivity(context, build)
                    }
                } else {
                    // Links without target=blank navigate inside this WebView.
                    view.loadUrl(url)
                }
                // Both branches return true, so every navigation goes through the handling above.
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every finished page, so only images present at that point get
                // handlers. img elements added later by script get none.
                addImageClickListner()
            }
        }

        // The name "jsInterface" must match the window property that the injected click script
        // calls.
        webview.addJavascriptInterface(JsInteraction( object : WebViewEventListener {
            override fun jsCallJava(jsonParam: String) {
                // Expects the JSON built by the click script: an object with src and alt fields.
                val msg = JSONUtils.toObject(jsonParam, RichEditor.Msg::class.java)
                // With no alt value nothing opens, not even an image.
                val path = msg.alt ?: return
                val filePath = path.substringBeforeLast("?")
                // The query is stripped only for the MP4 check. The player receives the full alt
                // value.
                if (VideoUtils.isMp4File(filePath)) {
                    callVideoPreview(path)
                } else {
                    val imagePath = msg.src ?: return
                    if (MediaChecker.isImage(imagePath)) {
                        // 查看图片
                        val dimens = DensityUtils.dp2px(ContextHolder.getContext(), 40f)
                        // The pager gets a single URL with its query removed and starts at index
                        // 0. It is skipped when the context is not an Activity.
                        ImagePagerActivity.startImagePagerActivity(ImagePagerActivity.Builder()
                            .setImageUrls(arrayListOf(imagePath.substringBeforeLast("?")))
                            .setPosition(0)
                            .setShowSaveButton(true)
                            .setImageSize(ImagePagerActivity.ImageSize(dimens, dimens)),
                            context as? Activity ?: return
                        )
                    }
                }
            }
        }), "jsInterface")
    }

    /**
     * Requests the storage permission group before launching the player. A null path becomes an
     * empty string.
     */
    private fun callVideoPreview(data: String?) {
        val activity = context as? Activity ?: return
        XXPermissions.with(activity)
            .permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>?, allGranted: Boolean) {
                    VideoPlayerActivity.Start(activity, data ?: "")
                }

                override fun onDenied(permissions: MutableList<String>?, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                }
            })
    }

    /**
     * Sets onclick on each img currently in the document. A click sends {src, alt} as a JSON
     * string to window.jsInterface.handleNotify.
     */
    private fun addImageClickListner() {
        webView?.loadUrl("javascript:(function(){"
                    + "var objs = document.getElementsByTagName('img');"
                    + "for(var i = 0; i <objs.length; i++) {" +
                    "objs[i].onclick = function() {" +
                    "var msg = {\"src\" : this.src,\"alt\" : this.alt};" +
                    " window.jsInterface.handleNotify(JSON.stringify(msg));" +
                    "};" +
                    "}"
                    + "})()")
    }

    @WXComponentProp(name = "data")
    fun setData(data: String?) {
        Timber.tag(TAG).d("data = %s", data)
        // Null or empty values are ignored, so clearing the prop keeps the current page.
        if (TextUtils.isEmpty(data)) {
            return
        }
        data?.let {
            // This only forwards to the view model. The page loads in the handleContentLiveData
            // observer set up in initComponentHostView, so nothing happens before that has run or
            // without a WeexActivity host.
            richEditorViewModel?.handleContent(it)
        }
    }

    @WXComponentProp(name = "lxHeight")
    fun setHeight(height: Int) {
        Timber.tag(TAG).d("height = %d", height)
        var params = component?.layoutParams
        if (params != null) {
            // The value is used as given, in pixels, with no conversion.
            params.height = height
        } else {
            // Fallback when the view has no params yet: full width and the given height.
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
        component?.layoutParams = params
    }

    /**
     * Sets the fullscreen flag on the host activity's window. It does nothing when the context is
     * not an Activity.
     */
    private fun setFullScreen() {
        (context as? Activity)?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Masks the window attribute flags with the constant below, writes them back, then clears
     * FLAG_LAYOUT_NO_LIMITS. It returns early when the context is not an Activity.
     */
    private fun quitFullScreen() {
        val lp = (context as? Activity)?.window?.attributes ?: return
        lp.flags = lp.flags and (-0x401)
        (context as? Activity)?.window?.attributes = lp
        (context as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * Forwarded so the WebView pauses and resumes with the activity.
     */
    override fun onActivityPause() {
        webView?.onPause()
        super.onActivityPause()
    }

    override fun onActivityResume() {
        webView?.onResume()
        super.onActivityResume()
    }

    /**
     * The WebView is detached from component first, then stopped, with scripts disabled and
     * history cleared. destroy comes last because the WebView must not be used after it.
     */
    override fun onActivityDestroy() {
        component?.removeAllViews()
        webView?.stopLoading()
        webView?.settings?.javaScriptEnabled = false
        webView?.clearHistory()
        webView?.clearView()
        webView?.removeAllViews()
        webView?.destroy()
        super.onActivityDestroy()
    }

    companion object {
        private const val TAG = "WebViewer"
        const val TEMP_VIDEO_EMPTY_EDIT_COVER = "file:///android_asset/empty_video_cover.png"
    }
}
