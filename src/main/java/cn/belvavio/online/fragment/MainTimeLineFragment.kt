package cn.belvavio.online.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.belvavio.online.R
import cn.belvavio.online.activity.NoticeDetailsActivity
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.common.CommonString
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.TimeLineCommonModel
import cn.belvavio.online.util.CommonUtils
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.okhttptask.OkHttpTask
import com.jiang.android.multirecyclerview.MultiRecyclerView
import kotlinx.android.synthetic.main.fragment_main_timeline.*
import okhttp3.Call

/**
 * 动态中某一类型的时间线
 */
class MainTimeLineFragment : BaseIndexFragment() {

    companion object {
        fun newInstance(type: Int): MainTimeLineFragment {
            val fragment = MainTimeLineFragment()
            val bundle = Bundle()
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val items = mutableListOf<TimeLineCommonModel>()
    private var pageNum = 1

    override fun getLayoutId(): Int = R.layout.fragment_main_timeline

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        timeline_rv.setOnLoadMoreListener { loadTimeLine(pageNum + 1) }
        timeline_refresh.setColorSchemeColors(ContextCompat.getColor(activity as Context, R.color._007AFF))
        timeline_refresh.setOnRefreshListener { loadTimeLine() }
    }

    override fun startLoading() {
        timeline_refresh.post {
            timeline_rv.setViewState(MultiRecyclerView.ViewState.LOADING)
            loadTimeLine()
        }
    }

    override fun loadData() {
        if (timeline_rv?.viewState == MultiRecyclerView.ViewState.CONTENT) {
            if ((timeline_rv?.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0) {
                if (!timeline_refresh.isRefreshing) {
                    timeline_refresh.isRefreshing = true
                    loadTimeLine()
                }
            } else {
                timeline_rv?.smoothScrollToPosition(0)
            }
        }
    }

    private fun loadTimeLine(page: Int = 1) {
        OkHttpTask.get().url("http://api.campus.example/timeline/list")
                .param("type", arguments!!.getInt("type").toString())
                .param("page_num", page.toString())
                .build()
                .queue(object : NormalCallBack<BaseModel<List<TimeLineCommonModel>>>() {
                    override fun success(t: BaseModel<List<TimeLineCommonModel>>, id: Int?) {
                        pageNum = page
                        if (page == 1) items.clear()
                        items.addAll(t.data!!)
                        if (isAdded) {
                            // a page shorter than the server's 10 rows is the last one
                            timeline_rv.setLoadMoreEnabled(t.data!!.size >= 10)
                            setupRecyclerView()
                        }
                    }

                    override fun empty(id: Int?) {
                        if (page == 1) items.clear()
                        if (isAdded) {
                            timeline_rv.setLoadMoreEnabled(false)
                            setupRecyclerView()
                        }
                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        if (isAdded) {
                            message?.let { activity?._toast(it) }
                            setupRecyclerView()
                        }
                    }

                    override fun after(id: Int?) {
                        if (isAdded) {
                            timeline_refresh.isRefreshing = false
                            timeline_rv.loadMoreComplete()
                        }
                    }
                })
    }

    private fun setupRecyclerView() {
        val exist = timeline_rv.adapter
        if (exist == null) {
            timeline_rv.config(LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getItemCount(): Int = items.size

                override fun getViewType(position: Int): Int = R.layout.item_xuexi_daoxue

                override fun isItemClickable(): Boolean = true

                override fun bindHolder(holder: BaseViewHolder, position: Int) {
                    bindItem(holder, items[position])
                }

                override fun onItemClick(view: View?, position: Int) {
                    val item = items[position]
                    item.readed = true
                    // 通知打开详情
                    if (item.type == CommonString.TimelineType.SIXTH.id) {
                        IntentImpl.startAcivity(activity, NoticeDetailsActivity::class.java, arrayOf("notice_id" to item.id))
                    }
                }
            })
        } else {
            exist.notifyDataSetChanged()
        }
        if (timeline_rv.viewState != MultiRecyclerView.ViewState.CONTENT) {
            timeline_rv.setViewState(MultiRecyclerView.ViewState.CONTENT)
        }
    }

    private fun bindItem(holder: BaseViewHolder, item: TimeLineCommonModel) {
        CommonUtils.loadAvatar(activity, item.teacher_name, "", holder.findView<ImageView>(R.id.xuexi_daoxue_avatar), item.avator, 20)
        holder.findView<TextView>(R.id.xuexi_daoxue_name).text = item.teacher_name + "  " + CommonUtils.formatTimeAgo(item.publish_time)
        holder.findView<TextView>(R.id.xuexi_daoxue_state).visibility = View.GONE
        holder.findView<TextView>(R.id.xuexi_daoxue_title).text = item.content
        val time = holder.findView<TextView>(R.id.xuexi_daoxue_time)
        if (item.start_time.isNullOrEmpty()) {
            time.visibility = View.GONE
        } else {
            time.visibility = View.VISIBLE
            time.text = item.start_time + " ~ " + item.end_time
        }
        val content = holder.findView<TextView>(R.id.xuexi_daoxue_content)
        if (item.desc.isNullOrEmpty()) {
            content.visibility = View.GONE
        } else {
            content.visibility = View.VISIBLE
            content.text = item.desc
        }
    }
}
