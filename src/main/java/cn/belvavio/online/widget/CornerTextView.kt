package cn.belvavio.online.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatTextView

/** A TextView on a rounded rectangle of the given colour; radius in pixels. */
class CornerTextView(context: Context, color: Int, radius: Int) : AppCompatTextView(context) {

    init {
        // This replaces any background at construction. The radius is used as pixels, with no
        // density scaling.
        background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
        }
    }
}
