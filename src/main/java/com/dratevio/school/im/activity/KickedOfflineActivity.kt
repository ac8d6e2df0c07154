/*
 * Shows a screen that can be closed only with its OK button, and posts LogoutEvent(false) on
 * EventBus whenever it finishes.
 */
package com.dratevio.school.im.activity

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.dratevio.school.base.BaseActivity
import com.dratevio.school.im.R
import com.dratevio.school.weex.event.LogoutEvent
import org.greenrobot.eventbus.EventBus

/**
 * 账号在其他设备登录
 * 即账号被踢
 */
class KickedOfflineActivity : BaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.im_activity_kicked_offline_dialog
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvOK).setOnClickListener {
            // 点击确定按钮之后直接关闭
            finish()
        }
        this.setFinishOnTouchOutside(false)
    }

    /**
     * Because the post happens here rather than in the click handler, any finish() call triggers
     * the logout event.
     */
    override fun finish() {
        // 关闭时发送退出登录事件
        EventBus.getDefault().post(LogoutEvent(false))
        super.finish()
    }

    override fun initIntentData() {
    }

    /**
     * Left empty so Back does nothing; together with setFinishOnTouchOutside(false), this leaves
     * the button as the only way out.
     */
    override fun onBackPressed() {
    }

    companion object {
        fun showActivity(context: Context) {
            val intent = Intent(context, KickedOfflineActivity::class.java)
            // Starting an activity from a context that is not an Activity requires a new task, and
            // the caller's context may be of that kind.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
