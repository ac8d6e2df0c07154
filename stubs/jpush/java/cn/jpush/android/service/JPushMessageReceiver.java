// Stand-in for JPush's JPushMessageReceiver: receives the RECEIVE_MESSAGE broadcast that the JPushInterface stand-in sends
// for an alias or tag operation and calls the matching result method.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        JPushMessage message = new JPushMessage(intent.getIntExtra("sequence", 0), intent.getIntExtra("error_code", 0));
        if ("alias".equals(intent.getStringExtra("operation"))) {
            onAliasOperatorResult(context, message);
        } else {
            onTagOperatorResult(context, message);
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
