/*
 * Shows a page in a ProgressWebView, with the title and address taken from intent extras keyed by
 * WEBVIEW_TITLE and WEBVIEW_URL. The back key walks back through the page history before it leaves
 * the activity. The toolbar's right view closes the activity at once.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.widget.ProgressWebView

class WebViewActivity : BaseToolBarActivity() {

    companion object {
        fun createInstance(): WebViewActivity {
            return WebViewActivity()
        }
    }

    private lateinit var title: String
    private lateinit var url: String

    val WEBVIEW_TITLE = "webview_title"
    val WEBVIEW_URL = "webview_url"

    private fun loadPage() {
        if (url.isNotEmpty()) {
            if (url.startsWith("http")) {
                findViewById<ProgressWebView>(R.id.webView).loadUrl(url)
            } else {
                //如果本身不是http开头，则手动加上
                findViewById<ProgressWebView>(R.id.webView).loadUrl("http://${url}")
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here while history exists, so onBackPressed is reached only once the
        // page can no longer go back.
        return if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById<ProgressWebView>(R.id.webView).canGoBack()) {
            findViewById<ProgressWebView>(R.id.webView).goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        title = intent.extras.getString(WEBVIEW_TITLE)
        url = intent.extras.getString(WEBVIEW_URL)

        loadPage()
        setToolbarTitle(title)
        // Closes the activity whatever the page history.
        rightView.visibility = View.VISIBLE
        rightView.setOnClickListener({
            finish()
        })
    }

    override fun onDestroy() {
        // Destroys the web view before the activity itself is torn down.
        findViewById<ProgressWebView>(R.id.webView).destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (findViewById<ProgressWebView>(R.id.webView).canGoBack()) {
            findViewById<ProgressWebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

}
