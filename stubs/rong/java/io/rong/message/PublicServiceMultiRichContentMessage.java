// Stand-in for the RongCloud IM SDK's PublicServiceMultiRichContentMessage (the app only checks for this type).
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:PSMultiRichMsg", flag = MessageTag.NONE)
public class PublicServiceMultiRichContentMessage extends MessageContent {
}
