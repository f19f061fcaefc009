/*
 * Draws a small red dot after the text whenever hasPoint is set; the setter invalidates, so the
 * dot appears or disappears on the next draw.
 */
package cn.belvavio.online.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/** A TextView with a red dot at its top right while hasPoint is set. */
class PointTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    var hasPoint: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (hasPoint) {
            val radius = 3 * resources.displayMetrics.density
            // Treats the text as one centred line: its right edge is half the width plus half the
            // text width, and the dot sits one diameter beyond, clamped inside the right edge.
            val textRight = (width + paint.measureText(text.toString())) / 2
            canvas.drawCircle(Math.min(textRight + radius * 2, width - radius), paddingTop + radius * 2, radius, pointPaint)
        }
    }
}
