/*
 * Loads the url of a WebViewParameter into a WebView and turns that parameter's flags into WebView
 * settings and screen behaviour: progress bar, reload button, page title, media autoplay, history
 * back and file choosing. WebView callbacks are forwarded to the single WebViewEventListener set
 * by the host, and the host calls goBack and reload in return. The parameter comes from the
 * fragment arguments written by newInstance. A file chosen through FileChooseHandler comes back
 * through onActivityResult to the page's pending chooser callback.
 */
package com.dratevio.school.common.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dratevio.school.common.R
import com.luck.picture.lib.PictureSelector

/**
 * Shows the page of a WebViewParameter and reports its events to the WebViewEventListener.
 */
class WebViewFragment : Fragment() {

    /**
     * Read anew at each event by the callbacks below, so it may be set after the view exists;
     * events that arrive before it is set are dropped.
     */
    private var listener: WebViewEventListener? = null
    private lateinit var parameter: WebViewParameter
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var tvReload: TextView? = null
    private val fileChooseHandler = FileChooseHandler()
    private val linkClickCallback: WebLinkClickCallback = DefaultWebLinkClickCallback()

    fun setWebViewEventListener(listener: WebViewEventListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Arguments must come from newInstance; without them requireArguments throws, and a
        // missing or differently typed value makes the cast fail.
        parameter = requireArguments().getSerializable(WebViewActivity.KEY_PARAMETER) as WebViewParameter
        progressBar = view.findViewById(R.id.pbWeb)
        tvReload = view.findViewById(R.id.tvReload)
        tvReload?.setOnClickListener { reload() }
        val web = view.findViewById<WebView>(R.id.webView)
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Allowing autoplay means the WebView no longer waits for a user gesture before playing
        // media.
        web.settings.mediaPlaybackRequiresUserGesture = !parameter.allowAutoStartPlayMedia
        // Page scripts reach JsInteraction under the name jsInterface; the wrapper hands each
        // jsCallJava to whatever listener is set at that moment.
        web.addJavascriptInterface(JsInteraction(object : WebViewEventListener {
            override fun jsCallJava(jsonParam: String) {
                listener?.jsCallJava(jsonParam)
            }
        }), "jsInterface")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The host gets the first say, and the default link handler is asked only if the
                // host did not take the url. True from either stops the WebView from loading the
                // url itself.
                return listener?.shouldOverrideUrlLoading(url) == true || linkClickCallback.onHandleLink(url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Hidden on finish even when showProgress is off; in that case onProgressChanged
                // never touches the bar.
                progressBar?.visibility = View.GONE
                listener?.onPageFinished(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, scripts and other sub-resources are ignored. Only a failed
                // main page reaches the listener, and it shows the reload button only when
                // reloadable is set.
                if (request.isForMainFrame) {
                    if (parameter.reloadable) tvReload?.visibility = View.VISIBLE
                    listener?.onLoadError()
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (parameter.showWebPageTitle && title != null) listener?.onReceivedTitle(title)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (parameter.showProgress) {
                    // Visible while below 100: for example, 40 shows a 40 percent bar and 100
                    // hides it.
                    progressBar?.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                    progressBar?.progress = newProgress
                }
                listener?.onProgressChange(newProgress)
            }

            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>,
                                           params: FileChooserParams): Boolean {
                // Returning false lets the WebView cancel the chooser itself. Returning true
                // promises that the callback stored here will be answered in onActivityResult.
                if (!parameter.canChooseLocalFile) return false
                fileChooseHandler.valueCallback2 = callback
                fileChooseHandler.chooseFile(this@WebViewFragment)
                return true
            }
        }
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownload(url, userAgent, contentDisposition, mimeType, contentLength)
        }
        // A null url leaves the view blank.
        parameter.url?.let { web.loadUrl(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 101 is handled here; other results are left to super.
        if (requestCode == 101) {
            val path = if (resultCode == Activity.RESULT_OK) {
                // Only the first picked item is used, preferring realPath over path.
                PictureSelector.obtainMultipleResult(data).firstOrNull()?.let { it.realPath ?: it.path }
            } else null
            if (path != null) {
                // Content paths are parsed as they are; plain file paths become file uris.
                fileChooseHandler.onFileChoose(if (path.startsWith("content:")) Uri.parse(path) else Uri.fromFile(java.io.File(path)))
            } else {
                // Answering null on cancel or an empty result is needed, since the WebView opens
                // no further chooser while a callback is still pending. Clearing it keeps a later
                // result from reusing it.
                fileChooseHandler.valueCallback2?.onReceiveValue(null)
                fileChooseHandler.valueCallback2 = null
            }
        }
    }

    fun reload() {
        // Hides the reload button before retrying; a new main-frame error shows it again.
        tvReload?.visibility = View.GONE
        webView?.reload()
    }

    /** 页面内后退，返回是否已处理 */
    fun goBack(): Boolean {
        // False before the view exists or after onDestroyView, so the host falls back to its own
        // back handling.
        val web = webView ?: return false
        if (parameter.canHistoryGoBackOrForward && web.canGoBack()) {
            web.goBack()
            return true
        }
        return false
    }

    override fun onDestroyView() {
        // Nulling the destroyed view makes goBack return false and reload skip the page until a
        // new view is built.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        const val ANIMATION_DURATION_TIME = 300L

        fun newInstance(parameter: WebViewParameter): WebViewFragment {
            return WebViewFragment().apply {
                // The parameter is stored under the same key the activity uses for its intent
                // extra, and fragment arguments are kept across recreation.
                arguments = Bundle().apply { putSerializable(WebViewActivity.KEY_PARAMETER, parameter) }
            }
        }
    }
}
