package cn.belvavio.online.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.TypedValue

/** A TextView on a filled rounded rectangle. */
class RoundFillTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** Shows text on the colour fillColorRes with corners of radiusDp, in textSizeSp and textColorRes. */
    fun setData(text: String, fillColorRes: Int, radiusDp: Int, textSizeSp: Int, textColorRes: Int) {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
        // Both colour arguments are resource ids, not colour values. An unknown id throws.
        setTextColor(ContextCompat.getColor(context, textColorRes))
        background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, fillColorRes))
            // The radius is given in dp and scaled here, unlike CornerTextView, which takes
            // pixels.
            cornerRadius = radiusDp * resources.displayMetrics.density
        }
    }
}
