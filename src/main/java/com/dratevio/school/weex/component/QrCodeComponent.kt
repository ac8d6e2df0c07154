/*
 * Encodes the content prop with ZXing into a size-by-size bit matrix, turns the matrix into a
 * black-and-white bitmap and sets it on the ImageView; each prop setter redraws, so the image
 * follows a change of either prop.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer

/**
 * Weex component "lx-qr-code": shows the QR code of its "content" prop, drawn at "size" pixels.
 */
class QrCodeComponent(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<ImageView>(instance, parent, basicComponentData) {
    private var content: String? = null
    private var size = 400

    override fun initComponentHostView(context: Context): ImageView = ImageView(context)

    @WXComponentProp(name = "content")
    fun setContent(content: String?) {
        this.content = content
        draw()
    }

    @WXComponentProp(name = "size")
    fun setSize(size: Int) {
        // A zero or negative size is ignored and the last size is kept, 400 by default.
        if (size > 0) this.size = size
        draw()
    }

    /** The drawn code, or null while there is no content. */
    var bitmap: Bitmap? = null
        private set

    private fun draw() {
        val text = content
        // Empty or null content leaves the last bitmap and image in place.
        if (text.isNullOrEmpty()) return
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        // Pixels are in row-major order: index it is column it % size and row it / size, so with
        // size 400 index 401 is the pixel at (1, 1).
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        hostView?.setImageBitmap(bitmap)
    }
}
