package cn.belvavio.online.widget.wheel.adapter

import android.view.View

/** Supplies the rows of a WheelView. */
interface WheelViewAdapter {
    fun getItemsCount(): Int

    /**
     * convertView is the view last returned for this same index, or null. Return it updated, or a
     * new view.
     */
    fun getItem(index: Int, convertView: View?, parent: View): View
}
