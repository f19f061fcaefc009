/*
 * Gives typed access to the first child of a LinearLayoutCompat as a WebView; the cast fails
 * unless child zero exists and is one.
 */
package cn.belvavio.online.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutCompat
import android.util.AttributeSet
import android.webkit.WebView

class HtmlLoadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayoutCompat(context, attrs, defStyleAttr) {
    val view: WebView
        get() = getChildAt(0) as WebView
}
