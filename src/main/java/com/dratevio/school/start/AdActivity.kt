package com.dratevio.school.start

import android.content.Context
import android.content.Intent
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.main.MainActivity
import com.dratevio.school.utils.SPUtils

/**
 * The web screen for an ad's link. Opened from the launch ad, whose LaunchActivity finishes at once,
 * it carries on to home when it closes; opened from Main (pop ad) it just returns.
 */
class AdActivity : WebViewActivity() {

    override fun finish() {
        if (intent.getBooleanExtra(KEY_GO_HOME, false) && !isFinishing) {
            // The launch ad is shown only with a token, so home is the guide (first run) or Main.
            if (SPUtils.get(this, "is_guide", true) as? Boolean == true) {
                StartGuideActivity.showActivity(this, GlobalTokenHolder.getToken().isNotEmpty())
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
        super.finish()
    }

    companion object {
        private const val KEY_GO_HOME = "go_home"

        fun showActivity(context: Context, parameter: WebViewParameter) {
            context.startActivity(
                Intent(context, AdActivity::class.java)
                    .putExtra(KEY_PARAMETER, parameter)
                    .putExtra(KEY_GO_HOME, context is LaunchActivity)
            )
        }
    }
}
