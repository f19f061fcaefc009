/*
 * Adapts a list for WheelView: the row count is the list size, and each row is a reused or newly
 * built centred TextView whose text comes from the subclass's getItemText.
 */
package cn.belvavio.online.widget.wheel.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** A wheel adapter over a list: each row is a centred line of getItemText(index). */
abstract class WheelAdapter<T>(private val context: Context?, private val items: List<T>) : WheelViewAdapter {

    abstract fun getItemText(index: Int): CharSequence

    fun getItem(index: Int): T = items[index]

    override fun getItemsCount(): Int = items.size

    override fun getItem(index: Int, convertView: View?, parent: View): View {
        // Reuses convertView only when it is a TextView; otherwise it builds a new one from the
        // given context, or from the parent's context when that is null.
        val view = convertView as? TextView ?: TextView(context ?: parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.parseColor("#333333"))
            val padding = (10 * resources.displayMetrics.density).toInt()
            setPadding(0, padding, 0, padding)
        }
        view.text = getItemText(index)
        return view
    }
}
