// Stand-in for the RongCloud IM SDK's UnknownMessage: what a receiver gets for a message type it has not registered.
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:UnknownMsg", flag = MessageTag.ISPERSISTED)
public class UnknownMessage extends MessageContent {
}
