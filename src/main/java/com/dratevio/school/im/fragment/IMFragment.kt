package com.dratevio.school.im.fragment

import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.im.R
import com.dratevio.school.im.activity.SealSearchActivity
import com.dratevio.school.im.receiver.IMMessageManager
import com.dratevio.school.im.viewmodel.IMViewModel
import com.dratevio.school.im.widget.ScanOptionsPopupWindow
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.utils.EventObserver

/**
 * IM tab: search entry, scan menu, create-group entry and the conversation list.
 */
class IMFragment : Fragment(), ScanOptionsPopupWindow.ScanOperationCallback {

    companion object {

        // 扫码请求码，结果由 MainActivity 处理
        private const val RC_SCAN = 100

        var schoolNoticeCount = 0
            private set

        var classNoticeCount = 0
            private set

        var systematicNoticeCount = 0
            private set

        @JvmStatic
        fun newInstance() = IMFragment()

        fun setSchoolNoticeCount(count: Int) {
            schoolNoticeCount = count
        }

        fun setClassNoticeCount(count: Int) {
            classNoticeCount = count
        }

        fun setSystematicNoticeCount(count: Int) {
            systematicNoticeCount = count
        }

        /**
         * 退出登录时清空公告未读数
         */
        fun reset() {
            schoolNoticeCount = 0
            classNoticeCount = 0
            systematicNoticeCount = 0
        }
    }

    private lateinit var viewModel: IMViewModel

    private val conversationListFragment = ConversationListFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(IMViewModel::class.java)
        viewModel.refreshConversationLiveData.observe(this, EventObserver {
            conversationListFragment.getConversationList()
        })
        viewModel.contractSchoolInfoLiveData.observe(this, EventObserver {
            viewModel.getCreateGroupStatus(it)
        })
        viewModel.enableContractGroupLiveData.observe(this, EventObserver {
            view?.findViewById<View>(R.id.ivCreateGroup)?.visibility = if (it == 1) View.VISIBLE else View.GONE
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.im_fragment_im, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        conversationListFragment.setUri(
            Uri.parse("rong://${requireContext().packageName}/conversationlist?private=false&group=false")
        )
        childFragmentManager.beginTransaction().replace(R.id.conversationContainer, conversationListFragment).commitNow()
        view.findViewById<View>(R.id.llSearch).setOnClickListener {
            startActivity(android.content.Intent(requireContext(), SealSearchActivity::class.java))
        }
        view.findViewById<View>(R.id.ivScan).setOnClickListener {
            ScanOptionsPopupWindow(requireContext(), false, this).showPopupWindow(it)
        }
        view.findViewById<View>(R.id.ivCreateGroup).setOnClickListener {
            startActivity(
                IntentBuilder().context(requireContext())
                    .uri(WeexConstants.CREATE_GROUP_CHAT_URL)
                    .actionView(WeexConstants.CREATE_GROUP_CHAT_ACTION_VIEW)
                    .pageName("CreateGroupPage")
                    .moduleClass(CommonWeexModule::class.java)
                    .buildIntent()
            )
        }
        viewModel.initGroupList()
        viewModel.updateCreateGroupStatus()
        // 布局完成后交给首页显示新手引导
        view.post {
            if (isAdded) IMMessageManager.postShowGuideView(rectOf(R.id.ivScan), rectOf(R.id.ivCreateGroup))
        }
    }

    override fun onClickItem(requestCode: Int) {
        QRCodeScanHelper.openQRScanner(requireActivity(), RC_SCAN)
    }

    private fun rectOf(id: Int): RectF {
        val v = requireView().findViewById<View>(id)
        val location = IntArray(2)
        v.getLocationInWindow(location)
        return RectF(location[0].toFloat(), location[1].toFloat(), (location[0] + v.width).toFloat(), (location[1] + v.height).toFloat())
    }
}
