/*
 * Gives fragments a fixed setup order and one reusable loading dialog. onCreate passes the
 * arguments Bundle, which may be null, to initArguments. onCreateView inflates getLayoutId, and
 * onViewCreated then calls initViews followed by initData. The dialog is built lazily from the
 * host activity and is dismissed in onDestroyView only if it was ever built.
 */
package com.dortaria.android.library.base

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

/**
 *
 * @ClassName: BaseFragment
 * @Description: BaseFragment
 */
abstract class BaseFragment : Fragment(), View.OnClickListener {

    /**
     * This uses requireActivity, so the first read of loadingDialog throws if the fragment is not
     * attached. No key listener is set here, and since the dialog is not cancelable, back does not
     * close it.
     */
    private val loadingDialogLazy: Lazy<Dialog> = lazy {
        val context = requireActivity()
        Dialog(context, R.style.loadingDialog).apply {
            View.inflate(context, R.layout.layout_loading, null).apply {
                this.findViewById<TextView>(R.id.tvLoading).apply { text = getString(R.string.common_str_loading) }
                this.findViewById<ProgressBar>(R.id.pbLoading).indeterminateDrawable =
                    ContextCompat.getDrawable(context, R.drawable.loading)
            }.let {
                this.setContentView(it)
            }

            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    private val loadingDialog: Dialog
        get() = loadingDialogLazy.value

    protected abstract fun initArguments(intent: Bundle?)

    /**
     * 获取资源文件顶部布局
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /**
     * 初始化View
     */
    protected abstract fun initViews()

    /**
     * 初始化Data数据
     */
    protected abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initArguments(arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    override fun onDestroyView() {
        // Checking isInitialized avoids building the dialog, and calling requireActivity, just to
        // dismiss it.
        if (loadingDialogLazy.isInitialized() && loadingDialog.isShowing)
            loadingDialog.dismiss()
        super.onDestroyView()
    }

    /**
     * This is an empty default, so subclasses can pass this as a click listener and override it
     * only where needed.
     */
    override fun onClick(v: View?) {
    }

    protected fun showLoadingDialog(
        loadingText: String = getString(R.string.common_str_loading),
        @DrawableRes drawableRes: Int = R.drawable.loading
    ) {
        // A fresh layout is inflated on each call and replaces the dialog's content, so the given
        // text and drawable apply from this showing on.
        View.inflate(requireActivity(), R.layout.layout_loading, null).apply {
            this.findViewById<TextView>(R.id.tvLoading).apply { text = loadingText }
            this.findViewById<ProgressBar>(R.id.pbLoading).indeterminateDrawable =
                ContextCompat.getDrawable(requireActivity(), drawableRes)
        }.let {
            loadingDialog.setContentView(it)
        }
        loadingDialog.show()
    }

    protected fun dismissLoadingDialog() {
        if (loadingDialog.isShowing)
            loadingDialog.dismiss()
    }

    fun isLoadingDialogShowing() = loadingDialog.isShowing

}
