/*
 * Draws a horizontal recording bar scaled to totalTime. The fill runs to the last break point
 * plus, while START, the time since setCurrentState(START) divided by speed. White marks sit at
 * each break point and a yellow mark at firstPointTime. Break points are cumulative times that the
 * caller adds and removes, and the view redraws every frame while START.
 */
package com.dratevio.school.video.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Recording progress: finished sections with their break points, the running section while
 * START, and a mark at the minimum duration.
 */
class SectionProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class State { START, PAUSE }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val breakPoints = ArrayList<Long>()
    private var firstPointTime = 0L
    /**
     * Starts at 1, and setTotalTime keeps it at least 1, so the divisions in onDraw never divide
     * by zero.
     */
    private var totalTime = 1L
    private var speed = 1.0
    private var state = State.PAUSE
    private var sectionStart = 0L

    fun setFirstPointTime(time: Long) {
        firstPointTime = time
        invalidate()
    }

    fun setProceedingSpeed(speed: Double) {
        this.speed = speed
    }

    fun setTotalTime(context: Context, time: Int) {
        totalTime = time.toLong().coerceAtLeast(1)
        invalidate()
    }

    fun setCurrentState(state: State) {
        this.state = state
        if (state == State.START) sectionStart = System.currentTimeMillis()
        invalidate()
    }

    fun addBreakPointTime(time: Long) {
        breakPoints.add(time)
        invalidate()
    }

    fun removeLastBreakPoint() {
        if (breakPoints.isNotEmpty()) breakPoints.removeAt(breakPoints.size - 1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val last = breakPoints.lastOrNull() ?: 0L
        // Example: speed 2.0 and 1000 ms since START give 500; with last 3000, totalTime 10000 and
        // a width of 1000 px, the fill ends at 350 px, and the cap keeps it inside the view.
        val running = if (state == State.START) ((System.currentTimeMillis() - sectionStart) / speed).toLong() else 0L
        paint.color = Color.parseColor("#0084FF")
        canvas.drawRect(0f, 0f, w * (last + running).coerceAtMost(totalTime) / totalTime, h, paint)
        paint.color = Color.WHITE
        breakPoints.forEach {
            val x = w * it / totalTime
            canvas.drawRect(x - 2, 0f, x, h, paint)
        }
        paint.color = Color.YELLOW
        val x = w * firstPointTime / totalTime
        canvas.drawRect(x, 0f, x + 2, h, paint)
        if (state == State.START) postInvalidateOnAnimation()
    }
}
