/*
 * Handles JPush broadcasts: a new registration ID, custom messages, received and opened
 * notifications, rich-push callbacks and connection changes. Each broadcast first has its EXTRA
 * JSON parsed into the private fields by getData, and then it branches on the intent action. A new
 * registration ID is bound to the current user through PushManager, and an opened notification
 * starts the app's home screen by action name. The other actions are only logged. Any exception in
 * this flow is caught and logged, so a failure doesn't reach the broadcast caller.
 */
package com.dratevio.school.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.dratevio.school.common.models.UserInfoHolder
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class PushReceiver : BroadcastReceiver() {

    /**
     * These fields are set only by getData from the EXTRA JSON; after a successful parse each
     * holds a string, which is empty when its key is absent.
     */
    private var type: String? = null
    private var baby_id: String? = null
    private var date: String? = null
    private var role: String? = null
    private var bulletin_id: String? = null
    private var url: String? = null
    private var collecting_id: String? = null
    private var leave_id: String? = null
    private var school_type: String? = null
    private var share_title: String? = null
    private var share_title_subheading: String? = null
    private var share_url: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // A broadcast without extras is ignored entirely, with nothing parsed and nothing
            // logged.
            val bundle = intent.extras ?: return
            // getData runs before the action check, so the EXTRA fields are parsed for every
            // action, registration included.
            getData(bundle)
            if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
                val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                Timber.tag(TAG).d("[MyReceiver] 接收Registration Id : %s", regId)
                //send the Registration Id to your server...
                val userId = UserInfoHolder.getCurrentUser()?.user_id
                // With no logged-in user, the registration ID is logged but not sent to the
                // server.
                if (userId != null && regId != null) {
                    PushManager.bindRegId(regId, userId)
                }
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
                Timber.tag(TAG).d("[MyReceiver] 接收到推送下来的自定义消息: %s", bundle.getString("cn.jpush.android.MESSAGE"))
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                Timber.tag(TAG).d("[MyReceiver] 接收到推送下来的通知")
                val notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
                Timber.tag(TAG).d("[MyReceiver] 接收到推送下来的通知的ID: %s", notificationId)
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                Timber.tag(TAG).d("[MyReceiver] 用户点击打开了通知")
                //打开自定义的Activity
                val i = Intent(context.packageName + ".main.home")
                // A receiver's context is not an Activity, so NEW_TASK is needed to start one from
                // it, and CLEAR_TOP removes activities above an existing instance of the target.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(i)

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {
                Timber.tag(TAG).d("[MyReceiver] 用户收到到RICH PUSH CALLBACK: %s", bundle.getString("cn.jpush.android.EXTRA"))

            } else if ("cn.jpush.android.intent.CONNECTION" == intent.action) {
                // A missing extra counts as disconnected.
                val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                Timber.d("[MyReceiver] %s connected state change to %s", intent.action, connected)
            } else {
                Timber.tag(TAG).d("[MyReceiver] Unhandled intent - %s", intent.action)
            }
        } catch (e: Exception) {
            // This also catches a failed startActivity, for example when no activity matches the
            // home action.
            Timber.tag(TAG).e(e)
        }

    }


    companion object {

        private const val TAG = "PushReceiver"

        /**
         * Logs every bundle key with its value, then each top-level key of the EXTRA JSON; missing
         * or empty EXTRA and malformed JSON are logged rather than thrown.
         */
        private fun getBundleData(bundle: Bundle) {

            val sb = StringBuilder();
            for (key in bundle.keySet()) {
                sb.append("\n");
                sb.append("key:");
                sb.append(key);
                sb.append(", value:");
                sb.append(bundle.get(key));
            }

            Timber.tag(TAG).d("接收到推送消息：%s", sb.toString())

            val extraJson = bundle.getString("cn.jpush.android.EXTRA")
            if (extraJson == null || extraJson.isEmpty()) {
                Timber.tag(TAG).d("This message has no Extra data")
            } else {
                try {
                    val json = JSONObject(extraJson)
                    val it = json.keys()

                    while (it.hasNext()) {
                        val myKey = it.next()
                        Timber.tag(TAG).d("json key=" + myKey + " value=" + json.get(myKey))
                    }
                } catch (e: JSONException) {
                    Timber.tag(TAG).e("Get message extra JSON error!")
                }

            }
        }
    }

    private fun getData(bundle: Bundle) {

        // A missing or empty EXTRA returns at once and leaves every field untouched.
        if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
            Timber.tag(TAG).d("This message has no Extra data")
            return
        }
        try {
            val extraJson = bundle.getString("cn.jpush.android.EXTRA")
            if (extraJson != null) {
                val json = JSONObject(extraJson)
                // optString returns "" for a missing "data" key, and parsing "" throws. For
                // example, EXTRA {"type":"1"} goes to the catch before type is set, so no field
                // changes. A nested "data" object still works, because optString returns its JSON
                // text.
                val data = JSONObject(json.optString("data"))
                type = json.optString("type")
                baby_id = data.optString("baby_id")
                date = data.optString("date")
                school_type = data.optString("school_type")
                role = data.optString("role")
                bulletin_id = data.optString("bulletin_id")
                url = data.optString("url")
                collecting_id = data.optString("collecting_id")
                leave_id = data.optString("leave_id")
                share_url = data.optString("share_url")
                share_title = data.optString("share_title")
                share_title_subheading = data.optString("share_title_subheading")
            }
        } catch (e: JSONException) {
            Timber.tag(TAG).e("Get message extra JSON error!")
        }

    }
}
