/*
 * Gives activities a shared setup order and one reusable loading dialog. onCreate calls
 * initBeforeContent, sets the layout from getLayoutId, registers with AppActivityManager and then
 * calls initView. onDestroy dismisses the dialog and unregisters. While the dialog shows, the back
 * key closes it instead of leaving the activity.
 */
package com.dortaria.android.library.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

/**
 *
 * @ClassName: BaseActivity
 * @Description: BaseActivity
 */
abstract class BaseActivity : AppCompatActivity(), DialogInterface.OnKeyListener {

    /**
     * The dialog is built only when loadingDialog is first read. It is not cancelable and ignores
     * outside touches, so back presses on it are handled by onKey.
     */
    private val loadingDialogLazy: Lazy<Dialog> = lazy {
        Dialog(this, R.style.loadingDialog).apply {
            setOnKeyListener(this@BaseActivity)
            val view = View.inflate(this@BaseActivity, R.layout.layout_loading, null).apply {
                this.findViewById<TextView>(R.id.tvLoading).apply { text = getString(R.string.common_str_loading) }
                this.findViewById<ProgressBar>(R.id.pbLoading).indeterminateDrawable =
                    ContextCompat.getDrawable(this@BaseActivity, R.drawable.loading)
            }
            setContentView(view)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }


    /**
     * 获取资源文件顶部布局
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun initBeforeContent()

    protected abstract fun initView()

    override fun onBackPressed() {
        if (isLoadingDialogShowing())
            dismissLoadingDialog()
        else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContentView, so any setup that must come before the content is set
        // belongs in initBeforeContent.
        initBeforeContent()
        setContentView(getLayoutId())
        AppActivityManager.getInstance().addActivity(this)
        (findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)).getChildAt(0)?.fitsSystemWindows = true
        // By now the layout is set, and its root view, the first child of the content frame, has
        // fitsSystemWindows turned on.
        initView()
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        dismissLoadingDialog()
        AppActivityManager.getInstance().removeActivity(this)
        super.onDestroy()
    }

    /**
     * Each back key event from the dialog goes to onBackPressed, which dismisses the dialog. Other
     * keys return false and get their default handling.
     */
    override fun onKey(p0: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return false
    }

    open fun dismissLoadingDialog() {
        if (loadingDialog.isShowing)
            loadingDialog.dismiss()
    }

    fun isLoadingDialogShowing(): Boolean = loadingDialog.isShowing



    /**
     * drawableRes has no default, so callers must pass it by name. Each call inflates a fresh
     * layout and replaces the dialog's content, while the dialog object stays the same.
     */
    open fun showLoadingDialog(
        loadingText: String = getString(R.string.common_str_loading),
        @DrawableRes drawableRes: Int
    ) {


        View.inflate(this, R.layout.layout_loading, null).apply {
            this.findViewById<TextView>(R.id.tvLoading).apply { text = loadingText }
            this.findViewById<ProgressBar>(R.id.pbLoading).indeterminateDrawable =
                ContextCompat.getDrawable(this@BaseActivity, drawableRes)
        }.let {
            loadingDialog.setContentView(it)
        }
        loadingDialog.show()
    }

    /**
     * Every read, including from isLoadingDialogShowing and dismissLoadingDialog, builds the lazy
     * dialog if it does not exist yet.
     */
    private val loadingDialog: Dialog
        get() = loadingDialogLazy.value

}
