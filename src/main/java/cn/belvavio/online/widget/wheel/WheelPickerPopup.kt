/*
 * Shows a bottom-anchored popup with a scrolling wheel list, a title and confirm and cancel
 * buttons, configured through the nested Builder. Building creates the popup at once: init copies
 * the builder's start index, inflates the layout and binds the wheel, whose change events keep
 * selectedIndex in step with the scroll. toggle dims the activity window before showing, and the
 * dismiss listener restores full opacity. Confirm hands the last selectedIndex to the builder's
 * callback and cancel calls onCancel, both after the popup is dismissed.
 */
package cn.belvavio.online.widget.wheel

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import cn.belvavio.online.R
import cn.belvavio.online.widget.wheel.adapter.WheelAdapter

@SuppressLint("InflateParams")
class WheelPickerPopup<T>(private val activity: Activity, private val builder: WheelPickerPopup.Builder<T>) : View.OnClickListener, OnWheelChangedListener {
    /**
     * Index passed to onConfirm; it starts at the builder's index and then follows the wheel
     * through onChanged.
     */
    private var selectedIndex = -1
    private lateinit var popupWindow: PopupWindow

    init {
        selectedIndex = builder.currentIndex
        this.createPopup()
    }

    private fun bindViews(contentView: View) {
        val wheelView = contentView.findViewById(R.id.id_wheel) as WheelView
        val titleTv = contentView.findViewById(R.id.tv_title) as TextView
        val cancelTv = contentView.findViewById(R.id.tv_cancel) as TextView
        val confirmTv = contentView.findViewById(R.id.tv_confirm) as TextView
        titleTv.text = builder.title
        confirmTv.isClickable = true
        confirmTv.setOnClickListener(this)
        cancelTv.isClickable = true
        cancelTv.setOnClickListener(this)
        wheelView.addChangingListener(this)
        wheelView.visibleItems = 8
        // A negative start index is clamped, so a builder index of -1 opens the wheel at item 0.
        if (selectedIndex < 0) {
            selectedIndex = 0
        }
        // Posted, so it runs after bindViews returns; the adapter assigned below is therefore
        // already set when the wheel scrolls.
        wheelView.post { wheelView.setCurrentItem(selectedIndex, true) }
        wheelView.setBackgroundColor(ContextCompat.getColor(activity, R.color._ffffff))
        wheelView.viewAdapter = builder.adapter
    }


    private fun createPopup() {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.pop_citypicker, null)
        // Created as MATCH_PARENT both ways, then the height is narrowed to WRAP_CONTENT below, so
        // the popup covers only its content.
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.animationStyle = R.style.AnimBottom
        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.isOutsideTouchable = false
        popupWindow.isFocusable = true
        // Runs on every close, whether from dismiss(), the buttons or the back key, and resets the
        // alpha that toggle lowered to 0.4.
        popupWindow.setOnDismissListener {
            val lp = activity.window.attributes
            lp.alpha = 1f
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            activity.window.attributes = lp
        }
        this.bindViews(contentView)

    }


    /**
     * Shows the popup at the bottom of the parent's window when hidden, and dismisses it
     * otherwise; the window is dimmed before the popup appears.
     */
    fun toggle(parent: View) {
        if (!popupWindow.isShowing) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val lp = activity.window.attributes
            lp.alpha = 0.4f
            activity.window.attributes = lp
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0)
        } else {
            popupWindow.dismiss()
        }
    }

    /**
     * Called by the wheel on each item change; only the new index is kept.
     */
    override fun onChanged(wheel: WheelView?, oldValue: Int, newValue: Int) {

        selectedIndex = newValue
    }


    val isShowing: Boolean
        get() = popupWindow.isShowing

    fun dismiss() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    interface PickerCallback {
        fun onConfirm(index: Int)

        fun onCancel()

    }

    /**
     * Collects the settings the popup reads; each setter returns the builder for chaining, and the
     * adapter and callback may stay null.
     */
    class Builder<T>(private val activity: Activity) {
        var title: String? = null
            private set
        var currentIndex: Int = 0
            private set
        var adapter: WheelAdapter<T>? = null
            private set
        var callBack: PickerCallback? = null
            private set

        fun setCurrentIndex(currentIndex: Int): Builder<T> {
            this.currentIndex = currentIndex
            return this
        }

        fun setAdapter(listAdapter: WheelAdapter<T>): Builder<T> {
            this.adapter = listAdapter
            return this
        }

        fun setCallBack(callBack: PickerCallback): Builder<T> {
            this.callBack = callBack
            return this
        }

        fun setTitle(title: String): Builder<T> {
            this.title = title
            return this
        }


        /**
         * Each call creates a new popup, which reads this builder's current fields in its init
         * block.
         */
        fun build(): WheelPickerPopup<T> {
            return WheelPickerPopup(activity, this)

        }
    }

    /**
     * Each button dismisses the popup first and then notifies the callback only if one is set;
     * clicks from other views do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_confirm -> {
                this.dismiss()
                if (builder.callBack != null) {
                    builder.callBack!!.onConfirm(selectedIndex)
                }
            }
            R.id.tv_cancel -> {
                this.dismiss()
                if (builder.callBack != null) {
                    builder.callBack!!.onCancel()
                }
            }
            else -> {
            }
        }
    }


}
