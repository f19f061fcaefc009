/*
 * Shows one notice fetched from the server. onCreate reads the notice_id extra, then loadDetail
 * sends a GET with it, and on success fillViews copies the returned teacher, date, title and
 * content into the layout. The request callbacks show a loading indicator around the call and
 * report errors as a toast.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NoticeDetailModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.util.CommonUtils
import com.bravirio.okhttptask.OkHttpTask
import okhttp3.Call

class NoticeDetailsActivity : BaseToolBarActivity() {

    /**
     * Set in onCreate before loadDetail runs; loadDetail reads it when building the request.
     */
    lateinit var detail_id: String

    private fun fillViews(data: NoticeDetailModel) {
        CommonUtils.loadAvatar(this, data.teacher_name, "", findViewById<ImageView>(R.id.ivAvatar), data.teacher_photo, 20)
        findViewById<TextView>(R.id.tvName).text = data.teacher_name
        findViewById<TextView>(R.id.tvDate).text = data.createtime
        findViewById<TextView>(R.id.tvTitle).text = data.title
        findViewById<TextView>(R.id.tvContent).text = data.content
    }

    private fun loadDetail() {
        OkHttpTask.get()
                .url("http://api.campus.example/stutask/notice/detailinfo")
                .param("notice_id", detail_id)
                .build()
                .queue(object : NormalCallBack<BaseModel<NoticeDetailModel>>() {
                    override fun success(t: BaseModel<NoticeDetailModel>, id: Int?) {
                        // A response with null data leaves the views as the layout defines them.
                        if (t.data != null) {
                            fillViews(t.data!!)
                        }
                    }

                    override fun before(id: Int?) {
                        showLoading()
                    }

                    // An empty result is ignored, so the screen keeps its layout defaults.
                    override fun empty(id: Int?) {
                    }

                    override fun error(e: Call?, errorMsg: String?, id: Int?) {
                        // Shows a toast only when a message was supplied.
                        errorMsg?.run { showToast(this) }
                    }

                    override fun after(id: Int?) {
                        // Hides the indicator that before showed.
                        hideLoading()
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_detail)
        setToolbarTitle("通知")
        // Must come before loadDetail, which reads detail_id.
        detail_id = (intent.extras.getString("notice_id"))
        loadDetail()
    }
}
