/*
 * Base for the app's fragments: onCreate passes the arguments, which may be null, to initArgs.
 * onCreateView inflates getLayoutResId() without attaching it, and onViewCreated calls initView
 * and then initData. It also supplies a loading dialog that is dismissed in onDestroyView, plus a
 * click handler that does nothing and that subclasses can override.
 */
package com.dratevio.school.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dratevio.school.common.R

abstract class BaseFragment : Fragment(), View.OnClickListener {

    var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initArgs(arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    /**
     * Empty by default, so a view that has this fragment as its listener does nothing on click
     * unless a subclass overrides this.
     */
    override fun onClick(v: View) {

    }

    protected fun showLoadingDialog(loadingText: String = "加载中……", drawableResId: Int) {
        if (activity == null) return
        if (loadingDialog == null) {
            // The method returns early while the fragment has no activity, so the dialog is
            // skipped.
            loadingDialog = activity?.let { Dialog(it, R.style.loadingDialog) }
        }
        // Each call inflates a new content view into the same dialog, which is built on the
        // activity.
        val view = View.inflate(activity, R.layout.layout_loading, null)
        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)
        tvLoading.text = loadingText
        val progressBar = view.findViewById<ProgressBar>(R.id.pbLoading)
        progressBar.indeterminateDrawable = ContextCompat.getDrawable(activity as Context, drawableResId)
        loadingDialog?.setContentView(view)
        loadingDialog?.setCanceledOnTouchOutside(true)
        loadingDialog?.show()

    }

    /**
     * Unlike in BaseActivity, the dialog is kept after it is dismissed, so the next show reuses
     * it.
     */
    protected fun dismissLoadingDialog() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    override fun onDestroyView() {
        dismissLoadingDialog()
        super.onDestroyView()
    }

    /**
     * requireView() throws IllegalStateException when no view exists, so this works only between
     * onCreateView and onDestroyView.
     */
    protected fun <T : View> findViewById(id: Int): T = requireView().findViewById(id)

    protected abstract fun getLayoutResId(): Int

    protected abstract fun initView()

    protected abstract fun initArgs(args: Bundle?)

    protected abstract fun initData()
}
