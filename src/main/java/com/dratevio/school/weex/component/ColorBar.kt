/*
 * A vertical color toolbar that inflates a layout, hides its finish label and adds one radio
 * button per palette color to the color radio group. The constructor's checkColor picks the button
 * that starts checked and sets the tint of the indicator toggle. Each tap stores the tapped color
 * in checkColor, posts it on checkColorLiveData, posts a finish event and retints the indicator.
 * update() re-syncs the checked button after checkColor is changed from outside. Listeners are
 * attached once in init, so only the buttons present at that point get them.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.dratevio.school.common.R
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.utils.ScreenUtils
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.widget.CustomLinearLayout
import com.dratevio.school.widget.CustomRadioButton
import com.dratevio.school.widget.CustomToggleButton

class ColorBar @JvmOverloads constructor(
    context: Context,
    var checkColor: Int = Color.parseColor("#000000")
) : CustomLinearLayout(context) {
    /**
     * Seven palette colors; list order is the left-to-right button order and the divisor for
     * button width.
     */
    private val colorInfo = arrayListOf(
        ContextCompat.getColor(context, R.color.color_sight_black), ContextCompat.getColor(context, R.color.c_7F8081),
        ContextCompat.getColor(context, R.color.c_ff0000), ContextCompat.getColor(context, R.color.c_ff7f00),
        ContextCompat.getColor(context, R.color.c_5D9851), ContextCompat.getColor(context, R.color.c_0084ff),
        ContextCompat.getColor(context, R.color.c_a157B61)
    )
    /**
     * Receives the tapped color on every button click, before finishLiveData.
     */
    val checkColorLiveData = MutableLiveData<Event<Int>>()
    /**
     * Receives -1 on every button click, right after the color event.
     */
    val finishLiveData = MutableLiveData<Event<Any>>()

    init {
        orientation = VERTICAL
        addView(View.inflate(context, R.layout.component_rich_editor_color_toolbar, null))
        findViewById<TextView>(R.id.toolColorFinish).visibility = View.GONE

        // 为每种颜色动态添加一个RadioButton
        for (color in colorInfo) {
            val radioButton = CustomRadioButton(context)
            radioButton.setTintColor(
                color, R.drawable.bg_component_rich_editor_color_toolbar_item_selector
            )
            radioButton.setDrawableHeight(ResourcesUtils.dpToPx(context, 24).toInt())
            radioButton.setDrawableWidth(ResourcesUtils.dpToPx(context, 24).toInt())
            // Each button gets an equal share of screen width less 80dp; e.g. a 1080 px screen at
            // density 3 gives (1080 - 240) / 7 = 120 px.
            val width = (ScreenUtils.getScreenWidth(context) - ResourcesUtils.dpToPx(context, 80).toInt()) / colorInfo.size
            val layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT)
            layoutParams.gravity = Gravity.CENTER
            findViewById<RadioGroup>(R.id.colorRadioGroup).addView(radioButton, layoutParams)
            // Exact int comparison; if no palette entry equals checkColor, no button starts
            // checked and the indicator keeps its layout color.
            if (checkColor == color) {
                radioButton.isChecked = true
                val toolIconColor = findViewById<CustomToggleButton>(R.id.toolIconColor)
                renderIconButtonColor(color, toolIconColor)
            }
        }

        // Must run after the loop, because it only walks buttons already in the group.
        initListeners()

    }

    /**
     * 刷新颜色工具条状态
     */
    fun update() {
        // 获取动态添加的RadioButton数量
        val radioButtonCount = findViewById<RadioGroup>(R.id.colorRadioGroup).childCount
        // 遍历所有的RadioButton，根据当前选中颜色，设置点亮状态
        for (i in 0 until radioButtonCount) {
            val colorRadioButton = findViewById<RadioGroup>(R.id.colorRadioGroup).getChildAt(i) as? CustomRadioButton
            if (colorRadioButton != null) {
                // 如果当前选中了该颜色，颜色UI对应的更新成点亮状态
                if (checkColor == colorRadioButton.color) {
                    // Only acts when the matching button is not yet checked; a checkColor matching
                    // no palette entry changes nothing.
                    if (!colorRadioButton.isChecked) {
                        checkColor = colorRadioButton.color
                        colorRadioButton.isChecked = true
                        val toolIconColor = findViewById<CustomToggleButton>(R.id.toolIconColor)
                        renderIconButtonColor(colorRadioButton.color, toolIconColor)
                    }
                }
            }
        }
    }


    private fun initListeners() {
        // 获取动态添加的RadioButton数量
        val radioButtonCount = findViewById<RadioGroup>(R.id.colorRadioGroup)!!.childCount

        // 遍历所有的RadioButton，给RadioButton设置监听器
        for (i in 0 until radioButtonCount) {
            val colorRadioButton = findViewById<RadioGroup>(R.id.colorRadioGroup)!!.getChildAt(i) as? CustomRadioButton
            if (colorRadioButton != null) {
                // A click listener, not a checked-change listener, so tapping the already checked
                // color still posts both events again.
                colorRadioButton.setOnClickListener {
                    val color = colorRadioButton!!.color
                    checkColor = color
                    checkColorLiveData.value = Event(checkColor)
                    finishLiveData.value = Event(-1)

                    // 设置字体颜色指示按钮颜色
                    val iconToggleButton = findViewById<CustomToggleButton>(R.id.toolIconColor)
                    renderIconButtonColor(color, iconToggleButton)
                }
            }
        }
    }


    /**
     * 渲染颜色工具条上指示按钮的颜色
     */
    private fun renderIconButtonColor(color: Int, view: CustomToggleButton) {
        // Tints the icon and colors the text with the same value.
        view.setTintColor(color)
        view.setTextColor(color)
    }
}
