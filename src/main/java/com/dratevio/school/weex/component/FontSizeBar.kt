/*
 * A vertical toolbar that lets the user pick one of three font sizes: small, medium or big. The
 * init block inflates the toolbar layout and hides its finish label. It gives the three size
 * labels equal widths, then runs update so the label whose text matches checkFontInfo is selected
 * and its icon shows on the toggle button. Each click clears all three labels and selects the
 * tapped one. It then stores the chosen entry in checkFontInfo, posts it on checkFontInfoLiveData,
 * redraws the icon and finally posts on finishLiveData. Callers that set checkFontInfo directly
 * must call update to refresh the view.
 */
package com.dratevio.school.weex.component

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.dratevio.school.common.R
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.utils.ScreenUtils
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.widget.CustomLinearLayout
import com.dratevio.school.widget.CustomToggleButton

/**
 * With no explicit selection, the bar starts on the small entry.
 */
class FontSizeBar(
    context: Context,
    var checkFontInfo: FontInfo =
        FontInfo(
            context.getString(R.string.text_component_rich_editor_fontszie_bar_small),
            R.mipmap.ic_tool_item_font_small_size,
            FONT_SIZE.SMALL
        )
) :
    CustomLinearLayout(context) {

    /**
     * Order matters: the click handlers pick entries 0, 1 and 2 for small, medium and big, and the
     * list size divides the bar width.
     */
    val fontInfoArray: ArrayList<FontInfo> = arrayListOf(
        FontInfo(
            context.getString(R.string.text_component_rich_editor_fontszie_bar_small),
            R.mipmap.ic_tool_item_font_small_size,
            FONT_SIZE.SMALL
        ),
        FontInfo(
            context.getString(R.string.text_component_rich_editor_fontszie_bar_medium),
            R.mipmap.ic_tool_item_font_medium_size,
            FONT_SIZE.MEDIUM
        ),
        FontInfo(
            context.getString(R.string.text_component_rich_editor_fontszie_bar_big),
            R.mipmap.ic_tool_item_font_big_size,
            FONT_SIZE.BIG
        )
    )

    /**
     * Each click posts a new Event holding the chosen FontInfo, even if that entry was already
     * selected.
     */
    val checkFontInfoLiveData: MutableLiveData<Event<FontInfo>> =
        MutableLiveData()

    /**
     * Posted with -1 as payload after every size click, following the font-info post.
     */
    val finishLiveData: MutableLiveData<Event<Any>> = MutableLiveData()

    init {
        orientation = VERTICAL
        // Inflating with a null root drops the layout's own root layout_* attributes, so addView
        // applies default params.
        View.inflate(context, R.layout.component_rich_editor_fontsize_toolbar, null).run {
            addView(this)
        }
        findViewById<TextView>(R.id.toolFontSizeFinish).visibility = View.GONE
        // Screen width less 80dp, split evenly in integer pixels. Example: 1080px wide at density
        // 3 gives 80dp = 240px, so (1080 - 240) / 3 = 280px per label.
        val itemWidth =
            (ScreenUtils.getScreenWidth(context) - ResourcesUtils.dpToPx(context, 80)
                .toInt()) / fontInfoArray.size
        findViewById<TextView>(R.id.fontSizeSmall).width = itemWidth
        findViewById<TextView>(R.id.fontSizeMedium).width = itemWidth
        findViewById<TextView>(R.id.fontSizeBig).width = itemWidth
        this.update()
        this.initListeners()
    }

    /**
     * Only TextView children of the inner row are checked. If no label text equals
     * checkFontInfo.content, every label is deselected and the icon is left as it was.
     */
    fun update() {
        val linearLayout = findViewById<LinearLayout>(R.id.toolFontSizeLinear)
        for (i in 0 until linearLayout.childCount) {
            val view = linearLayout.getChildAt(i)
            if (view is TextView) {
                // Matching is by displayed text, so a FontInfo whose content differs from the
                // layout's label strings never selects anything.
                if (view.text == checkFontInfo.content) {
                    view.isSelected = true
                    renderIconButtonRes(
                        checkFontInfo.resId,
                        findViewById(R.id.fontSizeBarFont)
                    )
                } else {
                    view.isSelected = false
                }
            }
        }
    }

    /**
     * The three handlers are the same except for the label and the list index they use.
     */
    private fun initListeners() {
        findViewById<TextView>(R.id.fontSizeSmall).setOnClickListener {
            this.resetTextStatus()
            findViewById<TextView>(R.id.fontSizeSmall).isSelected = true
            checkFontInfo = fontInfoArray[0]
            checkFontInfoLiveData.value = Event(checkFontInfo)
            renderIconButtonRes(
                checkFontInfo.resId,
                findViewById(R.id.fontSizeBarFont)
            )
            finishLiveData.value = Event(-1)
        }
        findViewById<TextView>(R.id.fontSizeMedium).setOnClickListener {
            this.resetTextStatus()
            findViewById<TextView>(R.id.fontSizeMedium).isSelected = true
            checkFontInfo = fontInfoArray[1]
            checkFontInfoLiveData.value = Event(checkFontInfo)
            renderIconButtonRes(
                checkFontInfo.resId,
                findViewById(R.id.fontSizeBarFont)
            )
            finishLiveData.value = Event(-1)
        }
        findViewById<TextView>(R.id.fontSizeBig).setOnClickListener {
            this.resetTextStatus()
            findViewById<TextView>(R.id.fontSizeBig).isSelected = true
            checkFontInfo = fontInfoArray[2]
            checkFontInfoLiveData.value = Event(checkFontInfo)
            renderIconButtonRes(
                checkFontInfo.resId,
                findViewById(R.id.fontSizeBarFont)
            )
            finishLiveData.value = Event(-1)
        }
    }

    private fun resetTextStatus() {
        findViewById<TextView>(R.id.fontSizeSmall).isSelected = false
        findViewById<TextView>(R.id.fontSizeMedium).isSelected = false
        findViewById<TextView>(R.id.fontSizeBig).isSelected = false
    }

    /**
     * Shows the chosen size's icon as the top drawable of the toggle button.
     */
    private fun renderIconButtonRes(resId: Int, view: CustomToggleButton) {
        view.setDrawableTop(resId)
    }
}
