/*
 * Keeps the stock image-message rendering and only swaps the bubble background by direction: sent
 * messages get the right-hand bubble, received ones the left.
 */
package com.dratevio.school.im.provider

import android.view.View

import com.dratevio.school.im.R

import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.ImageMessageItemProvider
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage

@ProviderTag(
    messageContent = ImageMessage::class,
    showProgress = false,
    showReadState = true
)
class CustomImageMessageItemProvider : ImageMessageItemProvider() {

    override fun bindView(
        v: View,
        position: Int,
        content: ImageMessage,
        message: UIMessage
    ) {
        // The base binding runs first, so the background set below is the last one this method
        // applies.
        super.bindView(v, position, content, message)
        if (message.messageDirection == Message.MessageDirection.SEND) {
            v.setBackgroundResource(R.drawable.ic_custom_bubble_right)
        } else {
            v.setBackgroundResource(R.drawable.ic_custom_bubble_left)
        }
    }
}
