/*
 * Starts card selection, receiving the plugin's request code, host fragment, extension panel and
 * the plugin.
 */
package com.dratevio.school.im.card

import android.support.v4.app.Fragment

import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.IPluginModule

interface IBusinessCardSelectListProvider {

    fun startSelect(requestCode: Int, fragment: Fragment, rongExtension: RongExtension, module: IPluginModule)

}
