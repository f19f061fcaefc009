/*
 * Keeps a fractional scroll position in rows, clamped to the adapter's range. moveTo is the only
 * place that changes it; it rounds the position to the current item and tells listeners when that
 * index moves. Touch moves shift the position by finger distance over row height, and release
 * animates to the rounded row through setCurrentItem. Drawing asks the adapter for the rows near
 * the centre, reusing one cached view per index, and adds two divider lines around the middle row.
 */
package cn.belvavio.online.widget.wheel

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import cn.belvavio.online.widget.wheel.adapter.WheelViewAdapter

/**
 * A vertical wheel of the adapter's rows; the row under the centre is the current item. Dragging
 * scrolls it and, on release, it settles on the nearest row. Changing listeners hear every change
 * of the current item.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val listeners = ArrayList<OnWheelChangedListener>()
    /**
     * One view per row index, passed back to the adapter as its convertView; the cache is cleared
     * when the adapter changes.
     */
    private val itemViews = HashMap<Int, View>()
    private val linePaint = Paint().apply { color = Color.parseColor("#DDDDDD") }
    /**
     * This default is replaced in onMeasure by the first row's measured height when that height is
     * positive.
     */
    private var itemHeight = (40 * resources.displayMetrics.density).toInt()
    /** The scroll position in rows: 2.5 is half way between rows 2 and 3. */
    private var position = 0f
    private var lastY = 0f
    private var animator: ValueAnimator? = null

    var currentItem = 0
        private set

    var visibleItems = 5
        set(value) {
            field = value
            requestLayout()
        }

    var viewAdapter: WheelViewAdapter? = null
        set(value) {
            field = value
            itemViews.clear()
            requestLayout()
            invalidate()
        }

    fun addChangingListener(listener: OnWheelChangedListener) {
        listeners.add(listener)
    }

    /**
     * Any running settle animation is cancelled first, so two animators never drive the position
     * at once. Each animation frame goes through moveTo, so listeners hear each change of the
     * rounded row along the way.
     */
    fun setCurrentItem(index: Int, animated: Boolean) {
        animator?.cancel()
        if (animated) {
            animator = ValueAnimator.ofFloat(position, index.toFloat()).apply {
                duration = 200
                addUpdateListener { moveTo(it.animatedValue as Float) }
                start()
            }
        } else {
            moveTo(index.toFloat())
        }
    }

    private fun itemsCount(): Int = viewAdapter?.getItemsCount() ?: 0

    private fun moveTo(newPosition: Float) {
        // With no items the upper bound is -1, so the max puts the position at 0; with 10 items,
        // 12.3 clamps to 9.
        position = Math.max(0f, Math.min(newPosition, (itemsCount() - 1).toFloat()))
        // Math.round on a float rounds half up: 2.5 gives item 3, and 2.49 stays at 2.
        val item = Math.round(position)
        if (item != currentItem) {
            val old = currentItem
            currentItem = item
            for (listener in listeners) {
                listener.onChanged(this, old, item)
            }
        }
        invalidate()
    }

    private fun itemView(index: Int): View {
        // Both callers check itemsCount() > 0 first, which needs a non-null adapter.
        val view = viewAdapter!!.getItem(index, itemViews[index], this)
        itemViews[index] = view
        return view
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        if (itemsCount() > 0) {
            val view = itemView(0)
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (view.measuredHeight > 0) itemHeight = view.measuredHeight
        }
        setMeasuredDimension(width, resolveSize(itemHeight * visibleItems, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = itemsCount()
        val centre = height / 2f
        if (count > 0) {
            // Rows needed on each side of the centre, plus one for partly shown rows: 200 px high
            // with 40 px rows gives 5 / 2 + 1 = 3.
            val half = height / itemHeight / 2 + 1
            val first = Math.max(0, Math.floor(position.toDouble()).toInt() - half)
            val last = Math.min(count - 1, Math.ceil(position.toDouble()).toInt() + half)
            for (i in first..last) {
                val view = itemView(i)
                view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY))
                view.layout(0, 0, width, itemHeight)
                canvas.save()
                // Row i's centre sits (i - position) rows from the view centre; at position 2.5,
                // row 2 is half a row above it.
                canvas.translate(0f, centre + (i - position) * itemHeight - itemHeight / 2f)
                view.draw(canvas)
                canvas.restore()
            }
        }
        canvas.drawLine(0f, centre - itemHeight / 2f, width.toFloat(), centre - itemHeight / 2f, linePaint)
        canvas.drawLine(0f, centre + itemHeight / 2f, width.toFloat(), centre + itemHeight / 2f, linePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (itemsCount() == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A downward finger move (positive dy) lowers the position, bringing earlier rows
                // to the centre.
                moveTo(position - (event.y - lastY) / itemHeight)
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setCurrentItem(Math.round(position), true)
        }
        return true
    }
}
