/*
 * Shows a paged, pull-to-refresh list of tasks for one course, teacher and publish type, and loads
 * more rows when the list is scrolled to its end. newInstance stores the three strings as
 * arguments, and loadPage sends them with each GET request. The request callback merges the
 * results into the shared items list, then calls updateList, which builds the adapter on the first
 * call and only notifies it after that. Page 1 replaces the list and later pages append to it. The
 * publish_type argument picks both the row layout and how a row is bound, and every callback
 * checks isActive before it touches views.
 */
package cn.belvavio.online.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.belvavio.online.R
import cn.belvavio.online.activity.KeChengMainActivity
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.XueXiDaoXueModel
import cn.belvavio.online.util.CommonUtils

import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.jiang.android.multirecyclerview.adapter.BaseAdapter
import com.jiang.android.multirecyclerview.adapter.BaseViewHolder
import com.jiang.android.multirecyclerview.inter.OnLoadMoreListener
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.okhttptask.OkHttpTask

import kotlinx.android.synthetic.main.fragment_xuexi_daoxue.*

import okhttp3.Call

// 学习 -  导学
class XueXiDaoXueFragment : BaseIndexFragment() {
    /**
     * Backs the adapter directly: getItemCount and onBindView read it live. It is cleared only
     * when page 1 succeeds, so a refresh keeps the old rows until new data arrives.
     */
    private val items: MutableList<XueXiDaoXueModel> = ArrayList()
    /**
     * The page most recently requested. It starts at 1, goes back to 1 on pull-to-refresh and is
     * incremented before each load-more request.
     */
    private var pageNum=1

    companion object {
        /**
         * loadPage and the adapter read these values back from arguments by the same three keys on
         * every request, layout choice and bind. Any other way of creating the fragment must set
         * those keys too.
         */
        fun newInstance(course_id: String, teacher_id: String, publish_type: String):XueXiDaoXueFragment {
            var fragment = XueXiDaoXueFragment()
            val bundle = Bundle()
            bundle.putString("course_id", course_id)
            bundle.putString("teacher_id", teacher_id)
            bundle.putString("publish_type", publish_type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * This layout provides xuexi_daoxue_recycler and xuexi_daoxue_refresh, which are reached
     * through the synthetic import.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_xuexi_daoxue
    }

    /**
     * Left empty; the first request is made from onActivityCreated.
     */
    override fun loadData() {

    }

    /**
     * Left empty; views are set up in onActivityCreated and updateList.
     */
    override fun initViews() {

    }

    /**
     * By this point the view exists, so the synthetic view references work, and activity can
     * supply the colour. The list shows LOADING, page 1 is requested, and then refresh and
     * load-more are wired.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // LOADING stays until a callback switches the list to CONTENT (updateList), EMPTY or
        // ERROR.
        xuexi_daoxue_recycler.setViewState(MultiRecyclerView.ViewState.LOADING)
        loadPage(pageNum)
        xuexi_daoxue_refresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color._007AFF))
        // Refresh restarts at page 1, so a successful response clears items before adding the new
        // ones.
        xuexi_daoxue_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                pageNum=1
                loadPage(pageNum)
            }
        })
        // pageNum is incremented before the request, so the value passed to loadPage is the next
        // page. For example, after page 1 the first load-more asks for page 2.
        xuexi_daoxue_recycler.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore() {
                pageNum++
                loadPage(pageNum)
            }
        })
    }

    /**
     * The callbacks branch on the captured page parameter, not on pageNum. A response is therefore
     * handled for the page it was requested for, even if a refresh has changed pageNum in the
     * meantime.
     */
    private fun loadPage(page: Int) {
        // The page number is sent as a string, alongside the three argument values. The tag
        // matches the one cancelled in onDestroyView.
        OkHttpTask.get()
                .url("http://api.campus.example/stutask/gettasklist")
                .param("course_id", arguments.getString("course_id"))
                .param("teacher_id", arguments.getString("teacher_id"))
                .param("page_num", page.toString())
                .param("publish_type", arguments.getString("publish_type"))
                .tag("10000")
                .build()
                .queue(object : NormalCallBack<BaseModel<List<XueXiDaoXueModel>>>() {
                    // The isActive guard is needed because the response can arrive after the
                    // activity is finishing or destroyed, when view access must be skipped.
                    override fun success(response: BaseModel<List<XueXiDaoXueModel>>, id: Int?) {
                        if (isActive()){
                            // Load-more is switched back on for every successful page, then turned
                            // off only when page 1 holds fewer than 10 rows. For example, 7 rows
                            // on page 1 disables it. A later page with 4 rows leaves it on, so the
                            // next scroll asks for another page, and that page coming back empty
                            // is what stops it.
                            xuexi_daoxue_recycler.setLoadMoreEnabled(true)
                            if (page == 1) {
                                items.clear()
                                if (response.data.size < 10)
                                    xuexi_daoxue_recycler.setLoadMoreEnabled(false)
                            }
                            // Runs after the page-1 clear, so a refresh replaces the rows and any
                            // later page appends to them in server order.
                            items.addAll(response.data)
                            updateList()
                        }
                    }

                    // An empty first page shows the list's EMPTY state. An empty later page keeps
                    // the rows already shown and only stops further load-more requests.
                    override fun empty(id: Int?) {
                        if (isActive()){
                            if (page == 1)
                                xuexi_daoxue_recycler.viewState = MultiRecyclerView.ViewState.EMPTY
                            else
                                xuexi_daoxue_recycler.setLoadMoreEnabled(false)
                        }
                    }

                    // Page 1 comes from the first load or from pull-to-refresh, so its refresh
                    // spinner is cleared. Any later page comes from load-more, so the load-more
                    // footer is finished instead.
                    override fun after(id: Int?) {
                        if (isActive()){
                            if (page == 1)
                                xuexi_daoxue_refresh.isRefreshing = false
                            else
                                xuexi_daoxue_recycler.loadMoreComplete()
                        }
                    }

                    // Switches the whole list to ERROR whatever the page, including a failed
                    // load-more page. The items already loaded stay in the list.
                    override fun error(call: Call?, msg: String?, id: Int?) {
                        if (isActive()){
                            xuexi_daoxue_recycler.viewState = MultiRecyclerView.ViewState.ERROR
                        }
                    }
                })
    }

    /**
     * Returns true only while the hosting activity exists and is neither finishing nor destroyed.
     * Every callback uses it before touching views.
     */
    private fun isActive(): Boolean {
        return activity != null && !activity.isDestroyed && !activity.isFinishing
    }

    /**
     * The adapter is created once, on the first successful page. After that the same adapter reads
     * the mutated items list and only needs notifyDataSetChanged. In both cases the list is then
     * switched to CONTENT.
     */
    private fun updateList() {
        if (xuexi_daoxue_recycler.adapter != null) {
            xuexi_daoxue_recycler.adapter.notifyDataSetChanged()
        } else {
            // A vertical, non-reversed LinearLayoutManager, created with the activity as its
            // context.
            xuexi_daoxue_recycler.config(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                // Returning true lets row clicks reach onItemClick.
                override fun clickable(): Boolean {
                    return true
                }

                // Reads the shared list at call time, so adding to or clearing items plus a notify
                // is enough to change the row count.
                override fun getItemCount(): Int {
                    return items.size
                }

                // A publish_type of "1" or "2" uses item_xuexi_zuoye. Every other value, including
                // "3" or a missing argument, uses item_xuexi_daoxue. onBindView must look up view
                // ids from the same layout the value selects here.
                override fun getLayoutID(position: Int): Int {
                    if (arguments.getString("publish_type") != "3") {
                        if (arguments.getString("publish_type") == "1" || arguments.getString("publish_type") == "2") {
                            return R.layout.item_xuexi_zuoye
                        }
                    }
                    return R.layout.item_xuexi_daoxue
                }

                // publish_id, status and publish_type must be non-null, and publish_type must
                // parse as an Int, or the click throws. A null or empty title is passed on as an
                // empty string.
                override fun onItemClick(view: View?, position: Int) {
                    IntentImpl.startAcivity(activity, KeChengMainActivity::class.java,
                            "publish_id" to items[position].publish_id!!,
                            "status" to items[position].status!!,
                            "type" to items[position].publish_type!!.toInt(),
                            "title" to if (items[position].title.isNullOrEmpty()) "" else items[position].title!!
                    )
                }

                // Text is built by string concatenation, hence the suppressed lint check. Only
                // publish_type "3" and "1"/"2" are bound; any other value leaves the inflated row
                // as it is.
                @SuppressLint("SetTextI18n")
                override fun onBindView(holder: BaseViewHolder?, position: Int) {
                    // 导学菜单
                    if (arguments.getString("publish_type") == "3") {
                        // The cast to a non-null ImageView throws if holder is null. Once it
                        // succeeds, holder is smart-cast to non-null, so the following lines call
                        // getView without a safe call.
                        var xuexi_daoxue_avatar = holder?.getView(R.id.xuexi_daoxue_avatar) as ImageView
                        var xuexi_daoxue_name = holder.getView(R.id.xuexi_daoxue_name) as TextView
                        var xuexi_daoxue_state = holder.getView(R.id.xuexi_daoxue_state) as TextView
                        var xuexi_daoxue_title = holder.getView(R.id.xuexi_daoxue_title) as TextView
                        var xuexi_daoxue_time = holder.getView(R.id.xuexi_daoxue_time) as TextView
                        var xuexi_daoxue_content = holder.getView(R.id.xuexi_daoxue_content) as TextView
                        // The teacher name, an empty string, the photo and the number 20 are
                        // passed to CommonUtils.loadAvatar, which loads the picture into the
                        // avatar view.
                        CommonUtils.loadAvatar(activity, items[position].teacher_name, "", xuexi_daoxue_avatar, items[position].teacher_photo, 20)
                        // For example, a teacher name of "A" and a publishdate of "D" give the
                        // text "A  D", with two spaces between them.
                        xuexi_daoxue_name.text = items[position].teacher_name + "  " + items[position].publishdate
                        // An operatorstatus of "0" shows the not-started badge with bg_0, and "1"
                        // shows the in-progress badge with bg_1. A value of "2" or anything else
                        // hides the badge. Every branch sets visibility, so a recycled row does
                        // not keep the previous row's badge.
                        if (items[position].operatorstatus == "0") {
                            xuexi_daoxue_state.visibility = View.VISIBLE
                            xuexi_daoxue_state.text = "未开始"
                            xuexi_daoxue_state.setTextColor(resources.getColor(R.color._4a4a4a))
                            xuexi_daoxue_state.background = resources.getDrawable(R.drawable.item_xuexi_state_bg_0)
                        } else if (items[position].operatorstatus == "1") {
                            xuexi_daoxue_state.visibility = View.VISIBLE
                            xuexi_daoxue_state.text = "进行中"
                            xuexi_daoxue_state.setTextColor(resources.getColor(R.color._FDAE4A))
                            xuexi_daoxue_state.background = resources.getDrawable(R.drawable.item_xuexi_state_bg_1)
                        } else if (items[position].operatorstatus == "1" && items[position].status!!.isEmpty()) {
                            xuexi_daoxue_state.visibility = View.VISIBLE
                            xuexi_daoxue_state.text = "未提交"
                            xuexi_daoxue_state.setTextColor(resources.getColor(R.color._FB4C47))
                            xuexi_daoxue_state.background = resources.getDrawable(R.drawable.item_xuexi_state_bg_2)
                        } else if (items[position].operatorstatus == "2") {
                            xuexi_daoxue_state.visibility = View.GONE
                        } else {
                            xuexi_daoxue_state.visibility = View.GONE
                        }

                        xuexi_daoxue_title.text = items[position].title
                        // Shown as "start ~ end", taken straight from the model strings without
                        // any formatting.
                        xuexi_daoxue_time.text = items[position].starttime + " ~ " + items[position].endtime
                        // A null or empty description hides the content view. Otherwise it is
                        // shown again, which is needed because rows are recycled.
                        if (items[position].description.isNullOrEmpty()) {
                            xuexi_daoxue_content.visibility = View.GONE
                        } else {
                            xuexi_daoxue_content.visibility = View.VISIBLE
                            xuexi_daoxue_content.text = items[position].description
                        }
                    } else if (arguments.getString("publish_type") == "1" || arguments.getString("publish_type") == "2") {
                        val avatar = holder?.getView(R.id.avatar) as ImageView
                        val name = holder.getView(R.id.name) as TextView
                        val week = holder.getView(R.id.week) as TextView
                        val content = holder.getView(R.id.content) as TextView
                        val time = holder.getView(R.id.time) as TextView
                        val state = holder.getView(R.id.state) as TextView
                        val state_left = holder.getView(R.id.state_left) as TextView
                        val state_center = holder.getView(R.id.state_center) as TextView
                        val state_score = holder.getView(R.id.state_score) as TextView
                        val icon = holder.getView(R.id.icon) as ImageView

                        // Same avatar call as for the other row layout, here applied to this
                        // layout's avatar view.
                        CommonUtils.loadAvatar(activity, items[position].teacher_name, "", avatar, items[position].teacher_photo, 20)

                        name.text = items[position].teacher_name
                        // The date and weekday are joined with two spaces, for example "D  W".
                        week.text = items[position].publishdate + "  " + items[position].weekday
                        content.text = items[position].description
                        time.text = items[position].starttime + " ~ " + items[position].endtime

                        // The badge follows the same operatorstatus rules as in the other layout,
                        // using this layout's state view.
                        if (items[position].operatorstatus == "0") {
                            state.visibility = View.VISIBLE
                            state.text = "未开始"
                            state.setTextColor(resources.getColor(R.color._4a4a4a))
                            state.background = resources.getDrawable(R.drawable.item_xuexi_state_bg_0)
                        } else if (items[position].operatorstatus == "1") {
                            state.visibility = View.VISIBLE
                            state.text = "进行中"
                            state.setTextColor(resources.getColor(R.color._FDAE4A))
                            state.background = resources.getDrawable(R.drawable.item_xuexi_state_bg_1)
                        } else if (items[position].operatorstatus == "1" && items[position].status!!.isEmpty()) {
                            state.visibility = View.VISIBLE
                            state.text = "未提交"
                            state.setTextColor(resources.getColor(R.color._FB4C47))
                            state.background = resources.getDrawable(R.drawable.item_xuexi_state_bg_2)
                        } else if (items[position].operatorstatus == "2") {
                            state.visibility = View.GONE
                        } else {
                            state.visibility = View.GONE
                        }

                        // This first pass sets the footer views (state_left, state_center with
                        // icon, state_score) from operatorstatus. "0" hides them all. "1" with an
                        // empty status shows state_center and icon instead of state_left. "2" with
                        // an empty status shows the unanswered text. status must be non-null here
                        // for "1" and "2", or the bind throws.
                        if (items[position].operatorstatus == "0") {
                            state_center.visibility = View.GONE
                            icon.visibility = View.GONE
                            state_left.visibility = View.GONE
                            state_score.visibility = View.GONE
                        } else if (items[position].operatorstatus == "1") {
                            state_center.visibility = View.GONE
                            icon.visibility = View.GONE
                            state_score.visibility = View.GONE
                            state_left.visibility = View.VISIBLE
                            if (items[position].status!!.isEmpty()) {
                                state_center.visibility = View.VISIBLE
                                icon.visibility = View.VISIBLE
                                state_left.visibility = View.GONE
                            } else if (items[position].status == "1") {
                                state_left.text = "已提交，待批阅"
                                state_left.setTextColor(resources.getColor(R.color._c7c7c7))
                            } else if (items[position].status == "2") {
                                // allerrorno must be non-null. When it is empty, the all-correct
                                // text is shown in green; otherwise it is appended after the
                                // wrong-answer label.
                                if (items[position].allerrorno!!.isEmpty()) {
                                    state_left.text = "全部正确，继续保持！"
                                    state_left.setTextColor(resources.getColor(R.color._61DA75))
                                } else {
                                    state_left.text = "错题：" + items[position].allerrorno
                                }
                                // The score line appears only for publish_type "1" with a
                                // non-empty student_score. For example, "85" gives "得分：85分".
                                if (arguments.getString("publish_type") == "1") {
                                    if (items[position].student_score!!.length > 0){
                                        state_score.visibility = View.VISIBLE
                                        state_score.text = "得分：" + items[position].student_score + "分"
                                    }
                                }
                            }
                        } else if (items[position].operatorstatus == "2") {
                            state_center.visibility = View.GONE
                            icon.visibility = View.GONE
                            state_score.visibility = View.GONE
                            state_left.visibility = View.VISIBLE
                            if (items[position].status!!.isEmpty()) {
                                state_left.text = "未作答"
                                state_left.setTextColor(resources.getColor(R.color._c7c7c7))
                            } else if (items[position].status == "1") {
                                state_left.text = "已提交，待批阅"
                                state_left.setTextColor(resources.getColor(R.color._c7c7c7))
                            } else if (items[position].status == "2") {
                                if (items[position].allerrorno!!.isEmpty()) {
                                    state_left.text = "全部正确，继续保持！"
                                    state_left.setTextColor(resources.getColor(R.color._61DA75))
                                } else {
                                    state_left.text = "错题：" + items[position].allerrorno
                                }
                                if (arguments.getString("publish_type") == "1") {
                                    if (items[position].student_score!!.length > 0){
                                        state_score.visibility = View.VISIBLE
                                        state_score.text = "得分：" + items[position].student_score + "分"
                                    }
                                }
                            }
                        }

                        // This second pass runs after the operatorstatus block and overrides it
                        // for status "1" or "2", whatever the operatorstatus is. For example,
                        // operatorstatus "0" with status "2" and no errors first hides everything,
                        // then shows the all-correct text. Any other status leaves the first
                        // pass's result unchanged.
                        if (items[position].status == "1") {
                            state_left.visibility = View.VISIBLE
                            state_center.visibility = View.GONE
                            state_score.visibility = View.GONE
                            icon.visibility = View.GONE
                            state_left.text = "已提交，待批阅"
                            state_left.setTextColor(resources.getColor(R.color._c7c7c7))
                        } else if (items[position].status == "2") {
                            // Here all-correct is judged by errorno and subjective_errorno both
                            // being empty, and both must be non-null. The wrong-answer text below
                            // still shows allerrorno, in the colour _FB3D38.
                            if (items[position].errorno!!.isEmpty() && items[position].subjective_errorno!!.isEmpty()) {
                                state_left.visibility = View.VISIBLE
                                state_center.visibility = View.GONE
                                icon.visibility = View.GONE
                                state_score.visibility = View.GONE
                                state_left.text = "全部正确，继续保持！"
                                state_left.setTextColor(resources.getColor(R.color._61DA75))
                            } else {
                                state_center.visibility = View.GONE
                                icon.visibility = View.GONE
                                // The score view is shown only for publish_type "1" with a
                                // non-empty student_score, and this text has no unit after the
                                // number.
                                if (arguments.getString("publish_type") == "1") {
                                    if (items[position].student_score!!.isEmpty()) {
                                        state_score.visibility = View.GONE
                                    } else {
                                        state_score.visibility = View.VISIBLE
                                        state_score.text = "得分：" + items[position].student_score
                                    }
                                } else {
                                    state_score.visibility = View.GONE
                                }
                                state_left.text = "错题：" + items[position].allerrorno
                                state_left.setTextColor(resources.getColor(R.color._FB3D38))
                            }
                        }
                    }
                }
            })
        }
        // Set after every successful page, so the LOADING, EMPTY or ERROR state from an earlier
        // request is replaced once rows are available.
        xuexi_daoxue_recycler.viewState = MultiRecyclerView.ViewState.CONTENT
    }

    override fun onDestroyView() {
        // All requests carry the tag "10000", so this cancels every list request still running
        // when the view goes; a stopped fragment keeps them. Callbacks after a cancel are still
        // guarded by isActive().
        OkHttpTask.instance().cancelTag("10000")
        super.onDestroyView()
    }

}
