/*
 * Opens a guide page in a web view for the publish id passed in the intent, sending the session
 * token along with the URL.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.widget.ProgressWebView
import com.bravirio.android.kotlin.extract._i

class KechengZhuguanActivity : BaseToolBarActivity() {

    lateinit var publishId : String
    lateinit var url : String

    fun loadGuidePage() {
        val paraMap = linkedMapOf<String, String>()
        // The token map is handed to loadUrl with the URL; if the token is null, !! throws here.
        paraMap["token"] = UserSession.getToken(this@KechengZhuguanActivity)!!
        findViewById<ProgressWebView>(R.id.mWebview).loadUrl(url, paraMap)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kecheng_zhuguan)
        setToolbarTitle("主观题")
        publishId = intent.getStringExtra("publish_id")
        // The publish_id from the launching intent goes into the query string through %1$s.
        url = String.format("http://api.campus.example/html_data/app/student/study_course/guide_check.jsp?publish_id=%1\$s", publishId)
        _i(url)
        loadGuidePage()
    }

}
