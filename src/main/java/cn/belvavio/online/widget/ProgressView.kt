/*
 * Lays the steps out in equal columns across the padded width. Connecting lines are drawn first,
 * then dots, rings and labels over them. setData replaces the steps and redraws, and the measured
 * height fits the dot row plus a label line.
 */
package cn.belvavio.online.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of steps joined by a line, each a dot with its name below: done (142) and current (143)
 * steps in blue, the current one ringed, pending ones (144) in grey.
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    class ProgressItem(val name: String, val state: Int)

    private val items = ArrayList<ProgressItem>()
    private val density = resources.displayMetrics.density
    private val radius = 5 * density
    private val active = Color.parseColor("#007AFF")
    private val pending = Color.parseColor("#C8C8C8")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * density
        textSize = 13 * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    fun setData(items: List<ProgressItem>) {
        this.items.clear()
        this.items.addAll(items)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2, with 13 sp scaling to 26 px, this is 6 × 10 + 2 × 26 = 112 px before
        // padding.
        val wanted = (radius * 6 + paint.textSize * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return
        // Each step gets an equal column: with 1000 px and 4 steps, step is 250 and the centres
        // sit at 125, 375, 625 and 875.
        val step = (width - paddingLeft - paddingRight).toFloat() / items.size
        val cy = paddingTop + radius * 2
        for (i in items.indices) {
            val cx = paddingLeft + step * (i + 0.5f)
            if (i > 0) {
                // A segment takes the colour of the step it leads into, so the line turns grey
                // from the first pending step onward.
                paint.color = if (items[i].state == PENDING) pending else active
                canvas.drawLine(cx - step, cy, cx, cy, paint)
            }
        }
        for (i in items.indices) {
            val cx = paddingLeft + step * (i + 0.5f)
            paint.color = if (items[i].state == PENDING) pending else active
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, radius, paint)
            if (items[i].state == CURRENT) {
                paint.style = Paint.Style.STROKE
                // The ring uses the same paint in stroke style; fill is restored so the label text
                // that follows is drawn filled.
                canvas.drawCircle(cx, cy, radius * 1.8f, paint)
                paint.style = Paint.Style.FILL
            }
            // The label baseline sits three radii below the dot centre plus one text size.
            canvas.drawText(items[i].name, cx, cy + radius * 3 + paint.textSize, paint)
        }
    }

    companion object {
        private const val CURRENT = 143
        private const val PENDING = 144
    }
}
