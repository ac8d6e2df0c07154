// Stand-in for Xiaomi push's MiPushMessage: a pushed message. There is no Xiaomi push here, so none arrives; the app only
// reads its string form.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
