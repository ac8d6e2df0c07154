/*
 * Shows a single wheel of OptionItem entries under a cancel, title and OK header as a Weex
 * component. The list prop fills the wheel, while the current prop and wheel scrolling update
 * currentItem. OK fires confirm carrying currentItem under the key current, and Cancel or a press
 * on the root fires cancel. Because setCurrent only stores the item when no list has arrived yet,
 * current and list props may come in either order.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.dratevio.school.common.R
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer
import timber.log.Timber

class OptionsPicker(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<View>(instance, parent, basicComponentData), View.OnClickListener,
    OnItemSelectedListener, View.OnTouchListener {

    companion object {
        private const val TAG = "OptionsPicker"
    }

    private var tvCancel: TextView? = null
    private var tvTitle: TextView? = null
    private var tvOK: TextView? = null
    private var wheelView: WheelView? = null

    private var title: String? = null
    private var list: List<OptionItem>? = null
    private var currentItem: OptionItem? = null

    private var wheelAdapter: ArrayWheelAdapter<OptionItem>? = null

    override fun initComponentHostView(context: Context): View {
        val view = View.inflate(context, R.layout.component_wheelview, null)
        view.setOnTouchListener(this)
        tvCancel = view.findViewById(R.id.tvCancel)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvOK = view.findViewById(R.id.tvOK)
        wheelView = view.findViewById(R.id.wheelView)
        wheelView!!.isCyclic = false
        wheelView!!.setOnItemSelectedListener(this)
        tvCancel!!.setOnClickListener(this)
        tvOK!!.setOnClickListener(this)
        return view
    }

    @WXComponentProp(name = "title")
    fun setTitle(title: String) {
        Timber.tag(TAG).d("title = %s", title)
        if (!TextUtils.equals(this.title, title)) {
            this.title = title
            tvTitle!!.text = title
        }
    }

    @WXComponentProp(name = "list")
    fun setData(data: List<OptionItem>) {
        Timber.tag(TAG).e("list = %s", data.toString())
        this.list = data
        val keptIndex = currentItem?.let { data.indexOf(it) } ?: -1
        if (keptIndex < 0 && data.isNotEmpty()) {
            currentItem = data[0]
        }
        wheelAdapter = ArrayWheelAdapter(data)
        wheelView!!.adapter = wheelAdapter
        if (keptIndex >= 0) {
            wheelView!!.currentItem = keptIndex
        }
    }

    @WXComponentProp(name = "current")
    fun setCurrent(optionItem: OptionItem) {
        Timber.tag(TAG).d("current = %s", optionItem.title)
        currentItem = optionItem
        val list = list ?: return
        val currentIndex = list.indexOfFirst { it == optionItem }
        if (currentIndex >= 0 && currentIndex < list.size) {
            wheelView!!.currentItem = currentIndex
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCancel -> {
                fireEvent("cancel")
            }
            R.id.tvOK -> {
                val data = hashMapOf<String, Any?>().apply {
                    currentItem?.let {
                        put("current", it)
                    }
                }
                fireEvent("confirm", data)
            }
        }
    }

    /**
     * Maps the wheel index back into list, and gives null when no list has been set.
     */
    override fun onItemSelected(index: Int) {
        currentItem = list?.get(index)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) fireEvent("cancel")
        return true
    }

    /**
     * Option value whose identity is the pair item_id and title, used by setData and setCurrent to
     * find an item's index.
     */
    class OptionItem {
        var title: String? = null
        var item_id: String? = null

        /**
         * Gives an empty string rather than the text null for an untitled item.
         */
        override fun toString(): String {
            return title ?: ""
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as OptionItem

            if (item_id != other.item_id) return false
            if (title != other.title) return false

            return true
        }

        /**
         * Hashes the same two fields that equals compares, so equal items hash alike.
         */
        override fun hashCode(): Int {
            var result = item_id?.hashCode() ?: 0
            result = 31 * result + (title?.hashCode() ?: 0)
            return result
        }
    }

}
