/*
 * Adds a horizontal ProgressBar, three dp tall, as a child laid across the top of the WebView and
 * drives it from the chrome client's progress callback. The plain WebViewClient keeps link
 * navigation inside this view.
 */
package cn.belvavio.online.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/** A WebView that opens links in itself and shows the page's loading progress in a thin bar on top. */
@SuppressLint("SetJavaScriptEnabled")
class ProgressWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        // These LayoutParams take an x and y position after the size; 0, 0 pins the bar to the top
        // left.
        progressBar.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, (3 * resources.displayMetrics.density).toInt(), 0, 0)
        addView(progressBar)
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar hides at 100 and shows again for any lower value, so each new load
                // brings it back.
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
                super.onProgressChanged(view, newProgress)
            }
        }
    }
}
