package cn.belvavio.online.widget

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that stops paging while its bottom sheet is expanded, so touches reach the pages
 * (a tap on a page then hides the sheet).
 */
class BottomSheetDispatchViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var bottomSheet: BottomSheetBehavior<*>? = null

    fun setBottomSheet(bottomSheet: BottomSheetBehavior<*>) {
        this.bottomSheet = bottomSheet
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While expanded, the pager never takes the gesture, so swipes reach the page under the
        // sheet instead of paging. With no sheet set, it behaves as a plain ViewPager.
        if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }
}
