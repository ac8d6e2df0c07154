/*
 * A toggle button that shows up to four compound drawables, all at one fixed size. The drawables
 * and the size come from XML attributes in init or from the setters. Every change goes through
 * compoundDrawables, which sizes each non-null drawable and hands all four sides to
 * setCompoundDrawables. setTintColor wraps and tints the stored drawables in place.
 */
package com.dratevio.school.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.graphics.drawable.DrawableCompat

import com.dratevio.school.common.R

class CustomToggleButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatToggleButton(context, attrs, defStyleAttr) {

    private var drawableRight: Drawable? = null
    private var drawableLeft: Drawable? = null
    private var drawableTop: Drawable? = null
    private var drawableBottom: Drawable? = null
    /**
     * Width and height in pixels, shared by all four sides. They stay 0 unless the attributes set
     * them, and no method changes them after construction.
     */
    private var drawableWidth: Int = 0
    private var drawableHeight: Int = 0

    init {

        // Only attributes actually present in the TypedArray are visited, so absent ones keep the
        // field defaults (null drawables, 0 sizes).
        context.obtainStyledAttributes(attrs, R.styleable.CustomToggleButton).run {
            for (index in 0 until indexCount) {
                val attr = getIndex(index)
                when (attr) {
                    R.styleable.CustomToggleButton_drawableRight -> {
                        drawableRight = getDrawable(attr)
                    }
                    R.styleable.CustomToggleButton_drawableLeft -> {
                        drawableLeft = getDrawable(attr)
                    }
                    R.styleable.CustomToggleButton_drawableTop -> {
                        drawableTop = getDrawable(attr)
                    }
                    R.styleable.CustomToggleButton_drawableBottom -> {
                        drawableBottom = getDrawable(attr)
                    }
                    R.styleable.CustomToggleButton_drawableWidth -> {
                        drawableWidth = getDimensionPixelSize(attr, 0)
                    }
                    R.styleable.CustomToggleButton_drawableHeight -> {
                        drawableHeight = getDimensionPixelSize(attr, 0)
                    }
                }
            }
        }

        // This must run after the attribute loop so the bounds use the parsed width and height.
        compoundDrawables()
    }

    /**
     * Replacing one side re-runs compoundDrawables, so all four sides are re-bounded and reapplied
     * together.
     */
    fun setDrawableLeft(id: Int) {
        drawableLeft = AppCompatResources.getDrawable(context, id)
        compoundDrawables()
    }

    fun setDrawableTop(id: Int) {
        drawableTop = AppCompatResources.getDrawable(context, id)
        compoundDrawables()
    }

    fun setDrawableRight(id: Int) {
        drawableRight = AppCompatResources.getDrawable(context, id)
        compoundDrawables()
    }

    fun setDrawableBottom(id: Int) {
        drawableBottom = AppCompatResources.getDrawable(context, id)
        compoundDrawables()
    }

    /**
     * Each non-null side is replaced by a wrapped drawable tinted with color, and null sides stay
     * null.
     */
    fun setTintColor(@ColorInt color: Int) {
        drawableLeft = drawableLeft?.let {
            DrawableCompat.wrap(it).also {
                DrawableCompat.setTint(it, color)
            }
        }
        drawableTop = drawableTop?.let {
            DrawableCompat.wrap(it).also {
                DrawableCompat.setTint(it, color)
            }
        }
        drawableRight = drawableRight?.let {
            DrawableCompat.wrap(it).also {
                DrawableCompat.setTint(it, color)
            }
        }
        drawableBottom = drawableBottom?.let {
            DrawableCompat.wrap(it).also {
                DrawableCompat.setTint(it, color)
            }
        }
    }

    /**
     * Each drawable gets bounds from (0,0) to drawableWidth×drawableHeight, for example 24×24 px
     * when both attributes are 24px. With neither attribute set, the bounds are 0×0.
     * setCompoundDrawables uses the drawables as given, so their bounds are set first.
     */
    private fun compoundDrawables() {
        drawableLeft?.run {
            setBounds(0, 0, drawableWidth, drawableHeight)
        }
        drawableRight?.run {
            setBounds(0, 0, drawableWidth, drawableHeight)
        }
        drawableTop?.run {
            setBounds(0, 0, drawableWidth, drawableHeight)
        }
        drawableBottom?.run {
            setBounds(0, 0, drawableWidth, drawableHeight)
        }
        setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom)
    }
}
