// Stand-in for Xiaomi push's MiPushCommandMessage: a command (register, alias, ...) result. There is no Xiaomi push here, so
// none arrives; the app only reads its string form.
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
}
