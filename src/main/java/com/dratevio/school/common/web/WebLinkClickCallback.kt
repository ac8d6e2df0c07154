/*
 * Callback asked whether a web link tap is intercepted; Serializable, so it can be placed in an
 * Intent or Bundle.
 */
package com.dratevio.school.common.web

import java.io.Serializable

interface WebLinkClickCallback : Serializable {
    //返回是否拦截
    fun onHandleLink(url: String): Boolean
}
