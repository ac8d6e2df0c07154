package com.dratevio.school.im.provider

import android.view.View
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.VoiceMessageItemProvider
import io.rong.imlib.model.Message
import io.rong.message.VoiceMessage

/**
 * Replaces the default voice provider with the app's bubbles; read state is shown.
 */
@ProviderTag(
    messageContent = VoiceMessage::class,
    showReadState = true
)
class CustomVoiceMessageItemProvider : VoiceMessageItemProvider() {

    override fun bindView(v: View?, position: Int, content: VoiceMessage?, message: UIMessage?) {
        super.bindView(v, position, content, message)
        if (message?.messageDirection == Message.MessageDirection.SEND) {
            v?.setBackgroundResource(com.dratevio.school.im.R.drawable.ic_custom_bubble_right)
        } else {
            v?.setBackgroundResource(com.dratevio.school.im.R.drawable.ic_custom_bubble_left)
        }
    }
}
