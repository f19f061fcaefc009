/*
 * Loads and lists the attendance records for the task id given to newInstance. After the activity
 * is created, the recycler shows its loading state, load-more is turned off, task_id is read from
 * the arguments, and one GET request is queued under a tag. Each callback first checks that the
 * host activity is still alive. A successful reply fills attendanceList and then builds or
 * refreshes the adapter. A null payload, an empty reply or an error hides the include view and
 * sets the EMPTY or ERROR state. Views are found through a lazily filled id-to-view cache, which
 * onDestroyView clears after it cancels the request.
 */
package cn.belvavio.online.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import cn.belvavio.online.R
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.XuexiKaoqinModel

import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.jiang.android.multirecyclerview.adapter.BaseAdapter
import com.jiang.android.multirecyclerview.adapter.BaseViewHolder
import com.bravirio.okhttptask.OkHttpTask

import okhttp3.Call

class XuexiKaoqinFragment : BaseIndexFragment() {
    /**
     * Shared by the request callbacks and the adapter. The adapter reads its size and items
     * directly, so a change shows once notifyDataSetChanged runs.
     */
    private val attendanceList = mutableListOf<XuexiKaoqinModel>()
    /**
     * Set in onActivityCreated before loadAttendance runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var taskId   : String

    companion object {
        /**
         * Stores the id under "task_id". A null id is accepted here but makes onActivityCreated
         * throw on its non-null assertion.
         */
        fun newInstance(taskId: String?): XuexiKaoqinFragment {
            val frag = XuexiKaoqinFragment()
            val b = Bundle()
            b.putString("task_id", taskId)
            frag.arguments = b
            return frag
        }
    }

    override fun initView() {}
    override fun getLayoutId(): Int = R.layout.fragment_kaoqin
    override fun loadData() {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).setViewState(MultiRecyclerView.ViewState.LOADING)
        (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).setLoadMoreEnabled(false)

        // Fails with a NullPointerException if the arguments or the "task_id" entry are missing,
        // so the fragment should be built through newInstance.
        taskId = arguments!!.getString("task_id")!!

        loadAttendance()
    }

    /**
     * Callbacks can arrive after the screen starts finishing, and touching views then would be
     * unsafe. Every callback checks this first.
     */
    private fun isActivityAlive(): Boolean = activity != null && !activity!!.isDestroyed && !activity!!.isFinishing

    private fun loadAttendance() {
        // The tag must match the cancelTag call in onDestroyView, or a pending request outlives
        // the view.
        OkHttpTask.get().tag("10001").url("http://onlineapi.campus.example/stutask/attendance")
                .param("task_id", taskId)
                .build()
                .queue(object : NormalCallBack<BaseModel<List<XuexiKaoqinModel>>>() {
                    // Clearing before each request keeps a repeated load from appending the same
                    // records a second time.
                    override fun before(what: Int?) {
                        if(isActivityAlive()) {
                            attendanceList.clear()
                        }
                    }

                    override fun after(what: Int?) {
                        if (isActivityAlive()) {
                            finishLoading()
                        }
                    }

                    // Only a null data field counts as empty here. A non-null empty list takes the
                    // else branch, builds an adapter with zero rows and ends in the CONTENT state.
                    override fun success(t: BaseModel<List<XuexiKaoqinModel>>, what: Int?) {
                        if (isActivityAlive()) {
                            if (t.data == null) {
                                getCachedView(R.id.xuexi_kaoqin_include)!!.visibility = View.GONE
                                (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).setViewState(MultiRecyclerView.ViewState.EMPTY)
                            } else {
                                getCachedView(R.id.xuexi_kaoqin_include)!!.visibility = View.VISIBLE
                                attendanceList.addAll(t.data!!)
                                setupAdapter()
                            }
                        }
                    }

                    override fun error(e: Call?, msg: String?, what: Int?) {
                        if (isActivityAlive()) {
                            getCachedView(R.id.xuexi_kaoqin_include)!!.visibility = View.GONE
                            (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).setViewState(MultiRecyclerView.ViewState.ERROR)
                        }
                    }

                    override fun empty(what: Int?) {
                        if (isActivityAlive()) {
                            getCachedView(R.id.xuexi_kaoqin_include)!!.visibility = View.GONE
                            (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).setViewState(MultiRecyclerView.ViewState.EMPTY)
                        }
                    }
                })
    }

    /**
     * The first call creates the adapter with a vertical LinearLayoutManager. Later calls only
     * notify it, since it reads attendanceList live. Both paths then switch the recycler to
     * CONTENT.
     */
    private fun setupAdapter() {
        val adapter = (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).adapter
        if(adapter != null) {
            adapter.notifyDataSetChanged()
        } else {
            (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).config(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false),
                    object : BaseAdapter() {
                        override fun getLayoutID(type: Int): Int {
                            return R.layout.item_kaoqin
                        }

                        override fun getItemCount(): Int {
                            return attendanceList.size
                        }

                        @SuppressLint("SetTextI18n")
                        override fun onBindView(holder: BaseViewHolder?, pos: Int) {
                            var item_layout = holder?.getView(R.id.kaoqin_layout) as LinearLayout
                            var kaoqin_zhou = holder?.getView(R.id.kaoqin_zhou) as TextView
                            var kaoqin_xingqi = holder?.getView(R.id.kaoqin_xingqi) as TextView
                            var kaoqin_riqi = holder?.getView(R.id.kaoqin_riqi) as TextView
                            var kaoqin_jieci = holder?.getView(R.id.kaoqin_jieci) as TextView
                            var kaoqin_jilu = holder?.getView(R.id.kaoqin_jilu) as TextView

                            // An unknown status gets a blank label and the same background as
                            // status "1".
                            when (attendanceList[pos].sign_status) {
                                //"签到情况: 0为未签到, 1为已签到, 2为已补签"
                                "0" -> { item_layout.setBackgroundResource(R.color._ffd9d6); kaoqin_jilu.text = "未签到" }
                                "1" -> { item_layout.setBackgroundResource(R.color._ffffff); kaoqin_jilu.text = "已签到" }
                                "2" -> { item_layout.setBackgroundResource(R.color._ffeacc); kaoqin_jilu.text = "已补签" }
                                else -> { item_layout.setBackgroundResource(R.color._ffffff); kaoqin_jilu.text = "" }
                            }

                            kaoqin_zhou.text = attendanceList[pos].weeks_no
                            kaoqin_xingqi.text = attendanceList[pos].weekday
                            kaoqin_riqi.text = attendanceList[pos].sign_date
                            kaoqin_jieci.text = attendanceList[pos].section_sta_end
                            // All five labels get their colour on every bind, so a recycled row
                            // never keeps a colour from earlier use.
                            kaoqin_zhou.setTextColor(resources.getColor(R.color._4a4a4a))
                            kaoqin_xingqi.setTextColor(resources.getColor(R.color._4a4a4a))
                            kaoqin_riqi.setTextColor(resources.getColor(R.color._4a4a4a))
                            kaoqin_jieci.setTextColor(resources.getColor(R.color._4a4a4a))
                            kaoqin_jilu.setTextColor(resources.getColor(R.color._4a4a4a))
                        }

                        override fun clickable(): Boolean {
                            return false
                        }
                    })
        }
        (getCachedView(R.id.xuexi_kaoqin_recycler) as MultiRecyclerView).setViewState(MultiRecyclerView.ViewState.CONTENT)
    }

    override fun onDestroyView() {
        // Cancelling with the view drops callbacks for views that are gone; a stopped screen
        // keeps its request, so the list is there when the user comes back.
        OkHttpTask.instance().cancelTag("10001")
        // The request is cancelled before the view is torn down, so no callback reaches views that
        // are being destroyed.
        super.onDestroyView()
        // Drops the cached references to the destroyed view, so a recreated view is looked up
        // afresh.
        clearViewCache()
    }

    /**
     * Created on first lookup and maps a view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns the cached view on a hit. On a miss it uses findViewById on the root view, or
     * returns null if the view does not exist yet. A null result is cached too, but the null check
     * treats it as a miss, so the next call searches again.
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var cached = viewCache!![id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }
}
