/*
 * Shows the study-results screen: a row of six term tabs above a single WebView, where choosing a
 * tab loads the page address stored at that tab's index. onCreate builds the tabs first and then
 * fills urls and loads the first page, so the selection listener reads urls only after both have
 * run. The back key and back press first step backwards through the WebView's history and leave
 * the screen only when there is none. The WebView is destroyed before the activity finishes
 * tearing down.
 */
package cn.belvavio.online.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import kotlinx.android.synthetic.main.activity_xue_xi_cheng_ji.*

class MeXueXiChengJiActivity : BaseToolBarActivity() {

    // Page addresses indexed by tab position; filled in initWebView, then read by the tab listener
    // and for the initial load.
    private val urls = ArrayList<String>()

    private fun initTabs() {
        xxcj_tabLayout.addTab(xxcj_tabLayout.newTab())
        xxcj_tabLayout.addTab(xxcj_tabLayout.newTab())
        xxcj_tabLayout.addTab(xxcj_tabLayout.newTab())
        xxcj_tabLayout.addTab(xxcj_tabLayout.newTab())
        xxcj_tabLayout.addTab(xxcj_tabLayout.newTab())
        xxcj_tabLayout.addTab(xxcj_tabLayout.newTab())

        // With six tabs added just above this is always true, so the strip scrolls instead of
        // squeezing six labels into the width.
        if (xxcj_tabLayout.tabCount > 4) {
            xxcj_tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }

        (0..6).forEach {
            val textView = TextView(this)
            textView.textSize = 16f
            textView.setTextColor(resources.getColor(R.color._9b9b9b))

            when (it) {
                // Tab 0 starts in the selected style, blue at 16sp, matching the page initWebView
                // loads first.
                0 -> {
                    textView.text = "第一学年上"
                    textView.textSize = 16f
                    textView.setTextColor(resources.getColor(R.color._007AFF))
                }
                1 -> {
                    textView.text = "第一学年下"
                }
                2 -> {
                    textView.text = "第二学年上"
                }
                3 -> {
                    textView.text = "第二学年下"
                }
                4 -> {
                    textView.text = "第三学年上"
                }
                5 -> {
                    textView.text = "第三学年下"
                }
            }
            // Custom views replace the default tab text, so the listener below must restyle them
            // by hand on every change.
            xxcj_tabLayout.getTabAt(it)?.customView = textView

            if (it == 6)
                xxcj_tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        val tabText = tab?.customView as TextView
                        tabText.textSize = 16f
                        tabText.setTextColor(resources.getColor(R.color._007AFF))
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // The cast relies on every tab carrying a TextView custom view, which the
                        // loop installs on all six.
                        val tabText = tab?.customView as TextView
                        tabText.textSize = 16f
                        tabText.setTextColor(resources.getColor(R.color._007AFF))

                        // selectedTabPosition already points at the new tab here, so picking the
                        // third tab loads urls[2].
                        xxcj_webView.loadUrl(urls[xxcj_tabLayout.selectedTabPosition])
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        val tabText = tab?.customView as TextView
                        // A tab losing selection shrinks to 14sp grey; the newly selected one goes
                        // back to 16sp blue.
                        tabText.textSize = 14f
                        tabText.setTextColor(resources.getColor(R.color._9b9b9b))
                    }

                })
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        urls.add("https://www.baidu.com")
        urls.add("https://d.weibo.com")
        urls.add("https://www.taobao.com")
        urls.add("https://tieba.baidu.com/index.html")
        urls.add("http://www.acfun.cn")
        urls.add("http://www.youku.com")

        xxcj_webView.settings.pluginState = android.webkit.WebSettings.PluginState.ON
        // A plain WebViewClient keeps link navigation inside this WebView, which lets canGoBack
        // report page history for the back handling below.
        xxcj_webView.webViewClient = WebViewClient()

        xxcj_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        xxcj_webView.settings.javaScriptEnabled = true
        // Uses a cached copy whenever one exists, even if expired, and goes to the network only
        // otherwise.
        xxcj_webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        xxcj_webView.settings.loadsImagesAutomatically = true //支持自动加载图片

        // Together these lay pages out at their own viewport width, then zoom out so the whole
        // page fits the screen.
        xxcj_webView.settings.useWideViewPort = true
        xxcj_webView.settings.loadWithOverviewMode = true

        xxcj_webView.settings.supportZoom()
        xxcj_webView.settings.builtInZoomControls = true // 显示放大缩小 controler
        xxcj_webView.settings.displayZoomControls = false // 隐藏缩放控件

        //加载需要显示的网页
        xxcj_webView.loadUrl(urls[0])

    }

    override fun onBackPressed() {
        if (xxcj_webView.canGoBack()) {
            xxcj_webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xue_xi_cheng_ji)
        setTitleText("学习成绩")

        initTabs()
        initWebView()
    }

    override fun onDestroy() {
        if (xxcj_webView != null)
            xxcj_webView.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key, so the activity stays open while the WebView steps back
        // one page.
        return if (keyCode == KeyEvent.KEYCODE_BACK && xxcj_webView.canGoBack()) {
            xxcj_webView.goBack()
            true
        } else super.onKeyDown(keyCode, event)
    }
}
