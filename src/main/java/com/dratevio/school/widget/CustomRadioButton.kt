/*
 * A radio button that paints only its own tintable drawable in onDraw, centered horizontally and
 * placed vertically by the view's gravity. setTintColor and setButtonDrawable both store the
 * drawable in wrappedDrawable and also pass it to the base class. onDraw reads that drawable
 * together with the optional width and height overrides.
 */
package com.dratevio.school.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.graphics.drawable.DrawableCompat

class CustomRadioButton(context: Context) : AppCompatRadioButton(context) {

    companion object {
        private const val IS_NULL = 0
    }
    /**
     * IS_NULL (0) marks an unset size, and onDraw then falls back to the drawable's intrinsic
     * size.
     */
    private var drawableWidth: Int = IS_NULL
    private var drawableHeight: Int = IS_NULL
    /**
     * The color last applied by setTintColor. It stays 0 until a tint succeeds, and
     * setButtonDrawable leaves it unchanged.
     */
    var color: Int = 0
        private set
    private var wrappedDrawable: Drawable? = null

    /**
     * If the resource cannot be loaded, this returns before anything changes, so the previous
     * drawable and color remain.
     */
    fun setTintColor(color: Int, resId: Int) {
        val drawable = AppCompatResources.getDrawable(context, resId) ?: return
        wrappedDrawable = DrawableCompat.wrap(drawable) ?: return
        DrawableCompat.setTint(wrappedDrawable!!, color)
        super.setButtonDrawable(wrappedDrawable)
        this.color = color
    }

    override fun setButtonDrawable(resId: Int) {
        wrappedDrawable = AppCompatResources.getDrawable(context, resId)
        super.setButtonDrawable(wrappedDrawable)
    }

    /**
     * Only the stored drawable is painted here, and nothing is drawn when none is stored. Example:
     * a view 60 wide and 100 high with a 24×24 drawable gives left 18 and, for CENTER_VERTICAL,
     * top 38. BOTTOM gives top 76, and any other vertical gravity gives top 0.
     */
    override fun onDraw(canvas: Canvas) {
        wrappedDrawable?.run {
            val gravity = gravity
            // 取垂直方向的gravity
            val verticalGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
            // 计算绘制drawable偏移
            val top: Int
            // 未设置宽高时使用drawable的固有宽高
            val drawableBoundsH = if (drawableHeight == IS_NULL)  intrinsicHeight else drawableHeight
            val drawableBoundsW = if (drawableWidth == IS_NULL)  intrinsicWidth else drawableWidth
            top = when (verticalGravity) {
                Gravity.CENTER, Gravity.CENTER_VERTICAL-> {
                    (height - drawableBoundsH) / 2
                }
                Gravity.BOTTOM -> {
                    height - drawableBoundsH
                }
                else -> {
                    0
                }
            }
            val left = (width - drawableBoundsW) /2
            bounds = Rect(left, top, left + drawableBoundsW, top + drawableBoundsH)
            draw(canvas)
        }
    }

    fun setDrawableWidth(drawableWidth: Int) {
        this.drawableWidth = drawableWidth
    }

    fun setDrawableHeight(drawableHeight: Int) {
        this.drawableHeight = drawableHeight
    }
}
