package cn.belvavio.online.widget.wheel

/** Told each time the item under the wheel's centre changes, while scrolling too. */
interface OnWheelChangedListener {
    /**
     * Indices are row positions. The wheel passes itself, so wheel is never null from it.
     */
    fun onChanged(wheel: WheelView?, oldValue: Int, newValue: Int)
}
