/*
 * Tracks each touch in raw screen coordinates. A mostly vertical move past the touch slop becomes
 * a drag that shifts and fades the image and stops the parent from intercepting. On release, the
 * code chooses between a click and a spring back. Every event is consumed, so the parent can take
 * the gesture only before the drag starts.
 */
package cn.belvavio.online.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * A photo that follows a vertical drag; a tap, or a drag released past a quarter of its height,
 * performs its click (the pager's click closes the viewer). A shorter drag springs back.
 */
class DragPhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.rawY - downY
                if (!dragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.rawX - downX)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    translationY = dy
                    // The fade is capped at 0.7: with height 1000, a 300 px drag gives alpha 0.7,
                    // and 700 px or more gives 0.3.
                    alpha = 1f - Math.min(Math.abs(dy) / height, 0.7f)
                }
            }
            MotionEvent.ACTION_UP -> {
                val dy = Math.abs(event.rawY - downY)
                // && binds tighter than ||, so this reads: a tap within the slop both ways, or a
                // drag beyond a quarter of the height.
                if (!dragging && dy < touchSlop && Math.abs(event.rawX - downX) < touchSlop || dragging && dy > height / 4f) {
                    performClick()
                }
                translationY = 0f
                alpha = 1f
            }
            MotionEvent.ACTION_CANCEL -> {
                translationY = 0f
                alpha = 1f
            }
        }
        return true
    }
}
