/*
 * Keeps the stock sight-message rendering and then restyles its bubble container with the app's
 * own left or right bubble, chosen by message direction.
 */
package com.dratevio.school.im.provider

import android.view.View
import android.widget.FrameLayout

import io.rong.imkit.R
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.SightMessageItemProvider
import io.rong.imlib.model.Message
import io.rong.message.SightMessage

@ProviderTag(
    messageContent = SightMessage::class,
    showProgress = false,
    showReadState = true
)
class CustomSightMessageItemProvider : SightMessageItemProvider() {

    override fun bindView(
        v: View?,
        position: Int,
        content: SightMessage?,
        message: UIMessage?
    ) {
        super.bindView(v, position, content, message)
        // The container is looked up by the library's rc_message id, while the drawables come from
        // the app's R. If v is null or has no such child, no background is set. A null message
        // counts as not sent and gets the left bubble.
        val rcMessage = v?.findViewById<FrameLayout>(io.rong.imkit.R.id.rc_message)
        if (message?.messageDirection == Message.MessageDirection.SEND) {
            rcMessage?.setBackgroundResource(com.dratevio.school.im.R.drawable.ic_custom_bubble_right)
        } else {
            rcMessage?.setBackgroundResource(com.dratevio.school.im.R.drawable.ic_custom_bubble_left)
        }
    }
}
