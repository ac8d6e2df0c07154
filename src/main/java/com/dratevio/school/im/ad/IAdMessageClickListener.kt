/*
 * Receives the clicked view and its ad content when an ad message item is tapped.
 */
package com.dratevio.school.im.ad

import android.view.View

interface IAdMessageClickListener {
    fun onAdClick(view: View?, adMessage: AdMessage?)
}
