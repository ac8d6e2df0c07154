/*
 * Base for the app's activities: onCreate runs the subclass hooks in a fixed order and registers
 * the activity with AppActivityManager until onDestroy removes it. It also offers a reusable
 * loading dialog.
 */
package com.dratevio.school.base

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dratevio.school.common.R

abstract class BaseActivity : AppCompatActivity() {

    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so intent data is ready before views are built. initView
        // comes last, once the layout exists for findViewById.
        initIntentData()

        setContentView(getLayoutResId())
        AppActivityManager.getInstance().pushActivity(this)
        // 让内容根布局适配系统窗口
        val titleBarLayout = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // getChildAt(0) is null when the content has no child view, and then nothing is set.
        titleBarLayout?.fitsSystemWindows = true
        //初始化控件
        initView()
    }

    override fun onDestroy() {
        dismissLoadingDialog()
        AppActivityManager.getInstance().pop(this)
        super.onDestroy()
    }

    /**
     * Because drawableResId follows a parameter with a default, callers keep the default text only
     * by passing drawableResId by name.
     */
    protected fun showLoadingDialog(loadingText: String = getString(R.string.common_str_loading), drawableResId: Int) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(this, R.style.loadingDialog)
        }
        // A fresh view is inflated on each call, so repeated calls replace both the text and the
        // drawable.
        val view = View.inflate(this, R.layout.layout_loading, null)
        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)
        tvLoading.text = loadingText
        val progressBar = view.findViewById<ProgressBar>(R.id.pbLoading)
        progressBar.indeterminateDrawable = ContextCompat.getDrawable(this, drawableResId)
        loadingDialog!!.setContentView(view)
        loadingDialog!!.setCanceledOnTouchOutside(true)
        loadingDialog!!.show()

    }

    protected fun dismissLoadingDialog() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        // Cleared so that the next show builds a new Dialog.
        loadingDialog = null
    }

    /**
     * 获取布局文件
     */
    protected abstract fun getLayoutResId(): Int


    /**
     * 初始化传递过来的数据
     */
    protected abstract fun initIntentData()

    /**
     * 初始化控件
     */
    protected abstract fun initView()

}
