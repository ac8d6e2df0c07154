/*
 * Wraps QR recognition of a bitmap in an Observable; recognition runs on subscription, and any
 * exception reaches subscribers through onError.
 */
package com.dratevio.school.common.utils

import android.graphics.Bitmap

import com.dratevio.school.utils.QRCodeImageUtils

import io.reactivex.Observable

object QRCodeUtils {

    @JvmStatic
    fun recognize(bitmap: Bitmap): Observable<String> {
        return Observable.just(bitmap)
            .map {
                QRCodeImageUtils.recognizeToText(it)
            }
    }

}
