// Stand-in for JPush's JPushInterface: there is no push service here. init gives this install a registration id (kept in
// the app's prefs) and announces it with the REGISTRATION broadcast; deleting the alias and cleaning the tags (nothing here
// ever sets them) report their result, failed (-1) before any registration, to the app's JPushMessageReceiver through the
// RECEIVE_MESSAGE broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    static final String ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION";
    static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    /** The stand-in has no extra logging to turn on. */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        String id = getRegistrationID(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs(context).edit().putString("registration_id", id).apply();
        }
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("cn.jpush.android.REGISTRATION_ID", id));
    }

    /** Empty until init has run once on this install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void deleteAlias(Context context, int sequence) {
        report(context, "alias", sequence);
    }

    public static void cleanTags(Context context, int sequence) {
        report(context, "tags", sequence);
    }

    private static void report(Context context, String operation, int sequence) {
        // Without a registration id the operation cannot reach the service.
        int errorCode = getRegistrationID(context).isEmpty() ? -1 : 0;
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("operation", operation).putExtra("sequence", sequence).putExtra("error_code", errorCode));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
    }
}
