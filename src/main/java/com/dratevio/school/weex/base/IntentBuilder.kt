/*
 * Collects settings for a Weex page through chained setters and turns them either into an Intent
 * for an activity or into a configured WeexFragment. Both build methods check the required values
 * first and throw IllegalArgumentException when one is missing; the Intent path also needs a
 * context. Only uri, page name, module class and action view reach the fragment. Full screen,
 * status style, params, reload and replace are used by the Intent alone.
 */
package com.dratevio.school.weex.base

import android.content.Context
import android.content.Intent
import com.dratevio.school.weex.WeexActivity
import com.dratevio.school.weex.WeexFragment
import com.taobao.weex.common.WXModule
import java.util.UUID

class IntentBuilder {

    private var uri: String? = null

    private var context: Context? = null

    private var pageName: String? = null

    private var actionView: String? = null

    private var params: HashMap<String, Any>? = null

    /**
     * reload and replace stay 0 unless set, and they are passed only as int extras.
     */
    private var reload = 0

    private var replace = 0

    private var moduleClass: Class<out WXModule>? = null

    private var fullScreen = false

    private var isLightStatusStyle = false

    fun fullScreen(fullScreen: Boolean): IntentBuilder {
        this.fullScreen = fullScreen
        return this
    }

    fun isLightStatusStyle(isLightStatusStyle: Boolean): IntentBuilder {
        this.isLightStatusStyle = isLightStatusStyle
        return this
    }

    fun context(context: Context): IntentBuilder {
        this.context = context
        return this
    }

    fun uri(uri: String): IntentBuilder {
        this.uri = uri
        return this
    }

    /**
     * A null name is replaced by a random UUID, so passing null still passes the build checks;
     * never calling this method does not.
     */
    fun pageName(pageName: String?): IntentBuilder {
        if (pageName == null) {
            this.pageName = UUID.randomUUID().toString()
        } else {
            this.pageName = pageName
        }
        return this
    }

    fun actionView(actionView: String?): IntentBuilder {
        this.actionView = actionView
        return this
    }

    fun params(params: HashMap<String, Any>?): IntentBuilder {
        this.params = params
        return this
    }

    fun reload(reload: Int): IntentBuilder {
        this.reload = reload
        return this
    }

    fun replace(replace: Int): IntentBuilder {
        this.replace = replace
        return this
    }

    fun moduleClass(moduleClass: Class<out WXModule>): IntentBuilder {
        this.moduleClass = moduleClass
        return this
    }

    /**
     * The extra keys here, such as "page_name" and "module_class", are what the receiving activity
     * reads. moduleClass goes in as a Serializable Class, and params is left out entirely when
     * null.
     */
    fun buildIntent(activityClass: Class<*> = WeexActivity::class.java): Intent {
        if (context == null)
            throw IllegalArgumentException("context cannot be null")
        if (uri.isNullOrEmpty())
            throw IllegalArgumentException("uri cannot be null or empty")
        if (pageName.isNullOrEmpty())
            throw IllegalArgumentException("pageName cannot be null or empty")
        if (moduleClass == null)
            throw IllegalArgumentException("moduleClass cannot be null")


        val intent = Intent(
            context,
            activityClass
        )

        intent.putExtra("uri", uri)
        intent.putExtra("page_name", pageName)
        intent.putExtra("fullScreen", fullScreen)
        intent.putExtra("isLightStatusStyle", isLightStatusStyle)
        intent.putExtra("action_view", actionView)
        intent.putExtra("module_class", moduleClass)
        params?.let { intent.putExtra("params", it) }
        intent.putExtra("reload", reload)
        intent.putExtra("replace", replace)
        return intent
    }

    /**
     * No context is needed because the fragment takes its values through its onGet methods;
     * actionView is passed only when set.
     */
    fun buildFragment(): WeexFragment {
        if (uri.isNullOrEmpty())
            throw IllegalArgumentException("uri cannot be null or empty")
        if (pageName.isNullOrEmpty())
            throw IllegalArgumentException("pageName cannot be null or empty")
        if (moduleClass == null)
            throw IllegalArgumentException("moduleClass cannot be null")

        val fragment = WeexFragment()
        fragment.onGetPageUri(uri!!)
        fragment.onGetPageName(pageName!!)
        fragment.onGetModuleClass(moduleClass!!)
        actionView?.let { fragment.onGetActionView(it) }
        return fragment
    }
}
