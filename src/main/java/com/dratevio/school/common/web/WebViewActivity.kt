/*
 * Hosts one web page full screen. onCreate reads a WebViewParameter from the intent, places or
 * reuses a WebViewFragment in flContainer, and registers itself as that fragment's listener. Page
 * titles then reach tvTitle, and the back key first walks the page history before leaving the
 * screen. showActivity builds the intent that onCreate expects.
 */
package com.dratevio.school.common.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratevio.school.common.R

/**
 * Web screen: a title bar over a WebViewFragment that shows WebViewParameter.url.
 */
open class WebViewActivity : AppCompatActivity(), WebViewEventListener {

    protected var webViewFragment: WebViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // A missing extra, or one of another type, gives null, and the screen closes at once
        // instead of showing a blank page.
        val parameter = intent.getSerializableExtra(KEY_PARAMETER) as? WebViewParameter
        if (parameter == null) {
            finish()
            return
        }
        findViewById<android.view.View>(R.id.ivBack).setOnClickListener { onBackPressed() }
        // After recreation the FragmentManager has already restored the fragment, so it is reused
        // rather than added a second time. commitNow makes a new fragment available before the
        // listener is set below.
        webViewFragment = supportFragmentManager.findFragmentById(R.id.flContainer) as? WebViewFragment
            ?: WebViewFragment.newInstance(parameter).also {
                supportFragmentManager.beginTransaction().replace(R.id.flContainer, it).commitNow()
            }
        // Runs on every create because the listener is a plain field, not part of the fragment's
        // arguments, so a restored fragment starts without one.
        webViewFragment?.setWebViewEventListener(this)
    }

    override fun onReceivedTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    override fun onBackPressed() {
        // goBack is true only when the page stepped back in its own history; otherwise the default
        // back handling runs.
        if (webViewFragment?.goBack() == true) return
        super.onBackPressed()
    }

    companion object {
        const val KEY_PARAMETER = "web_parameter"

        @JvmStatic
        fun showActivity(context: Context?, parameter: WebViewParameter) {
            // A null context is ignored and nothing is started.
            context ?: return
            val intent = Intent(context, WebViewActivity::class.java).putExtra(KEY_PARAMETER, parameter)
            // Starting an activity from a non-Activity context, such as the application, requires
            // FLAG_ACTIVITY_NEW_TASK. An Activity context keeps the new screen in its own task.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
