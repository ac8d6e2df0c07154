// Stand-in for the RongCloud IM SDK's PublicServiceRichContentMessage (the app only checks for this type).
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:PSRichMsg", flag = MessageTag.NONE)
public class PublicServiceRichContentMessage extends MessageContent {
}
