/*
 * Builds a secondary toolbar that offers left, center and right alignment as radio buttons and
 * reports which one the user picks. The constructor inflates the toolbar layout, adds one radio
 * per AlignInfo entry, checks the one matching checkAlignInfo and then wires click listeners. A
 * click updates checkAlignInfo, posts it through checkAlignInfoLiveData, posts a finish event and
 * shows the chosen icon. update() re-syncs the radios after checkAlignInfo has been changed from
 * outside.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.dratevio.school.common.R
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.utils.ScreenUtils
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.widget.CustomLinearLayout
import com.dratevio.school.widget.CustomRadioButton
import com.dratevio.school.widget.CustomToggleButton

/**
 * 次级工具条 对齐工具条
 */
class AlignBar(
    context: Context,
    var checkAlignInfo: AlignInfo = AlignInfo(
        ALIGN.LEFT,
        context.getString(R.string.text_component_rich_editor_align_bar_left),
        R.drawable.selector_toolbar_item_algin_left,
        R.mipmap.ic_tool_item_algin_left_selected
    )
) : CustomLinearLayout(context) {
    /**
     * Order matters: a click on the radio at child index i selects alignInfoArray[i].
     */
    val alignInfoArray = arrayListOf(
        AlignInfo(
            ALIGN.LEFT,
            context.getString(R.string.text_component_rich_editor_align_bar_left),
            R.drawable.selector_toolbar_item_algin_left,
            R.mipmap.ic_tool_item_algin_left_selected
        ),
        AlignInfo(
            ALIGN.CENTER,
            context.getString(R.string.text_component_rich_editor_align_bar_medium),
            R.drawable.selector_toolbar_item_algin_center,
            R.mipmap.ic_tool_item_algin_center_selected
        ),
        AlignInfo(
            ALIGN.RIGHT,
            context.getString(R.string.text_component_rich_editor_align_bar_right),
            R.drawable.selector_toolbar_item_algin_right,
            R.mipmap.ic_tool_item_algin_right_selected
        )
    )

    init {
        orientation = VERTICAL

        addView(inflate(context, R.layout.component_rich_editor_algin_toolbar, null))

        // The finish button from the shared layout is hidden; finishLiveData is posted on every
        // pick.
        findViewById<TextView>(R.id.toolAlignFinish).visibility = View.GONE

        alignInfoArray.forEachIndexed { index, alignInfo ->

            val radio = CustomRadioButton(context).apply {
                setButtonDrawable(alignInfo.resId)
                setDrawableHeight(ResourcesUtils.dpToPx(context, 28).toInt())
                setDrawableWidth(ResourcesUtils.dpToPx(context, 28).toInt())
                // Key -1 stores the AlignInfo on the radio so update() can read it back.
                setTag(-1, alignInfo)
            }

            // Splits the screen width minus 80dp evenly over the three options, e.g. a 1080px-wide
            // screen at 3x density gives (1080 - 240) / 3 = 280px.
            val width =
                (ScreenUtils.getScreenWidth(context) - ResourcesUtils.dpToPx(
                    context,
                    80
                ).toInt()) / alignInfoArray.size
            val lp = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.gravity = Gravity.CENTER

            findViewById<RadioGroup>(R.id.alignRadioGroup).addView(radio, lp)

            // Matching is by selected-icon resource, so the initial choice need not be the same
            // object as the array entry.
            if (checkAlignInfo.resSel == alignInfo.resSel) {
                radio.isChecked = true
                renderIconButtonRes(checkAlignInfo.resSel, findViewById(R.id.toolIconAlign))
            }
        }

        // Must run after the loop, since listeners are attached only to radios already in the
        // group.
        initListeners()
    }

    /**
     * Matches by label text rather than by resource, adopts the array's entry as checkAlignInfo
     * and renders its icon; a radio that is already checked is left alone, so its icon is not
     * re-rendered.
     */
    fun update() {
        for (i in 0 until findViewById<RadioGroup>(R.id.alignRadioGroup).childCount) {
            (findViewById<RadioGroup>(R.id.alignRadioGroup).getChildAt(i) as? CustomRadioButton)?.also {
                if (checkAlignInfo.content == (it.getTag(-1) as? AlignInfo)?.content && !it.isChecked) {
                    checkAlignInfo = (it.getTag(-1) as? AlignInfo) ?: checkAlignInfo
                    it.isChecked = true
                    renderIconButtonRes(checkAlignInfo.resSel, findViewById(R.id.toolIconAlign))
                }
            }
        }
    }

    val checkAlignInfoLiveData = MutableLiveData<Event<AlignInfo>>()
    val finishLiveData = MutableLiveData<Event<Any>>()

    private fun initListeners() {

        for (i in 0 until findViewById<RadioGroup>(R.id.alignRadioGroup).childCount) {

            (findViewById<RadioGroup>(R.id.alignRadioGroup).getChildAt(i) as? CustomRadioButton)?.also {
                it.setOnClickListener {
                    checkAlignInfo = alignInfoArray[i]
                    checkAlignInfoLiveData.value = Event(checkAlignInfo)
                    // Set after the selection event, so active observers receive the choice before
                    // the finish signal.
                    finishLiveData.value = Event(-1)
                    renderIconButtonRes(checkAlignInfo.resSel, findViewById(R.id.toolIconAlign))
                }
            }
        }

    }


    private fun renderIconButtonRes(resId: Int, view: CustomToggleButton) {
        view.setDrawableTop(resId)
    }

}
