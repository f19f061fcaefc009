/*
 * Shows the check-in list for one selected day: a header row with the date, then one row per
 * course item held by QianDaoPresenter. startLoading, pull-to-refresh, loadData and refreshTop
 * each ask the presenter to load the selected day. The presenter reports back through
 * onLoadComplete, which builds the adapter on the first call and only notifies it afterwards. Row
 * buttons either call presenter.sign or open BuQianActivity for a result, and onActivityResult
 * hands the returned task id to presenter.markSigned.
 */
package cn.belvavio.online.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.belvavio.online.R
import cn.belvavio.online.activity.BuQianActivity
import cn.belvavio.online.activity.CourseDetailActivity
import cn.belvavio.online.activity.CourseTableActivity
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.model.QianDaoItemModel
import cn.belvavio.online.presenter.QianDaoPresenter
import cn.belvavio.online.util.CommonUtils

import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.bravirio.android.kotlin.extract.impl.IntentImpl

import kotlinx.android.synthetic.main.fragment_main_timeline.*

class MainQianDaoFragment : BaseIndexFragment() {

    companion object Factory {
        fun create(): MainQianDaoFragment = MainQianDaoFragment()
    }

    // These are compared with item.sign_status: "0" shows the check-in button, "1" shows the
    // make-up button, and any other value hides the button.
    private val signInStatus = "0"
    private val makeUpStatus = "1"
    private val otherStatus = "2"
    // onActivityResult matches this code to recognise results coming back from BuQianActivity.
    private val requestCode = 103

    private lateinit var presenter: QianDaoPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is created here, before any view callback, because startLoading, the
        // refresh listener and the adapter all read from it; buildDates runs once per fragment
        // instance.
        presenter = QianDaoPresenter(this)
        presenter.buildDates()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i("mainfragment", "onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        Log.i("mainfragment", "on destory")
        super.onDestroy()
    }

    override fun onDetach() {
        Log.i("mainfragment", "on detach")
        super.onDetach()
    }

    override fun getLayoutId(): Int = R.layout.fragment_main_timeline

    override fun startLoading() {
        // Posting to the refresh layout's queue delays the LOADING state and the load until the
        // view has finished its current work.
        timeline_refresh.post {
            timeline_rv.setViewState(MultiRecyclerView.ViewState.LOADING)
            presenter.loadSelectedDay()
        }
    }

    override fun loadData() {
        // This only acts once content is shown. At the first row it starts a refresh unless one is
        // already running; further down, it scrolls back to position 0 instead of reloading.
        if (timeline_rv?.viewState == MultiRecyclerView.ViewState.CONTENT) {
            if ((timeline_rv?.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0) {
                if (!timeline_refresh.isRefreshing) {
                    timeline_refresh.isRefreshing = true
                    presenter.loadSelectedDay()
                }
            } else {
                timeline_rv?.smoothScrollToPosition(0)
            }
        }
    }

    // errorMsg is not used, so the spinner stops and the list is rebuilt whether or not the load
    // failed.
    fun onLoadComplete(errorMsg: String?) {
        timeline_refresh.isRefreshing = false
        setupRecyclerView()
    }

    fun refreshTop() {
        // The header row is notified so it shows the date again before the reload starts.
        timeline_rv.adapter.notifyItemChanged(0)
        timeline_refresh.isRefreshing = true
        presenter.loadSelectedDay()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        timeline_rv.setLoadMoreEnabled(false)
        timeline_refresh.setColorSchemeColors(ContextCompat.getColor(activity as Context, R.color._007AFF))
        // A swipe reloads the same selected day but leaves the view state unchanged.
        timeline_refresh.setOnRefreshListener { presenter.loadSelectedDay() }
    }

    fun setupRecyclerView() {
        // The first call creates the adapter. Later calls keep it and only notify it, because it
        // reads presenter.getItems() live.
        val exist = timeline_rv?.adapter
        if (timeline_rv == null || exist == null) {
            timeline_rv?.config(LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getItemCount(): Int {
                    // The extra slot is the header. With 3 items the count is 4, and position 2
                    // binds items[1].
                    return presenter.getItems().size + 1
                }

                override fun bindHolder(holder: BaseViewHolder?, position: Int) {
                    if (position == 0) {
                        val date = holder?.findView<TextView>(R.id.fragment_qiandao_date) as TextView
                        date.text = presenter.getSelectedDate()
                        date.isClickable = true
                        // Tapping the date toggles the presenter's date picker, anchored to the
                        // refresh layout.
                        date.setOnClickListener { startRefresh() }
                    } else {
                        bindItem(holder, presenter.getItems()[position - 1])
                    }
                }

                override fun getViewType(position: Int): Int {
                    // The layout ids double as view types, so the header and the course rows use
                    // separate holders.
                    return if (position == 0) R.layout.item_fragment_qiandao_top else R.layout.item_fragment_qiandao
                }

                override fun onItemClick(view: View?, position: Int) {
                    // The header opens CourseTableActivity with no extras. Any other row passes
                    // the ids and name of items[position - 1] to CourseDetailActivity.
                    if (position == 0) {
                        IntentImpl.startAcivity(activity, CourseTableActivity::class.java, arrayOf())
                    } else {
                        IntentImpl.startAcivity(activity, CourseDetailActivity::class.java, arrayOf(
                                "teacher_id" to presenter.getItems()[position - 1].teacher_id,
                                "course_code" to presenter.getItems()[position - 1].course_code,
                                "course_id" to presenter.getItems()[position - 1].course_id,
                                "course_name" to presenter.getItems()[position - 1].course_name
                        ))
                    }
                }

                override fun isItemClickable(): Boolean {
                    return true
                }
            })
        } else {
            exist.notifyDataSetChanged()
        }

        // The list switches to CONTENT even when the day has no items, leaving only the header
        // visible.
        if (timeline_rv.viewState != MultiRecyclerView.ViewState.CONTENT) {
            timeline_rv.setViewState(MultiRecyclerView.ViewState.CONTENT)
        }
    }

    // Shows the date picker anchored to the refresh layout.
    private fun startRefresh() {
        presenter.getDatePicker().toggle(timeline_refresh)
    }

    private fun bindItem(holder: BaseViewHolder?, item: QianDaoItemModel) {
        val icon = holder?.findView<ImageView>(R.id.qiandao_item_icon)
        val jieci = holder?.findView<TextView>(R.id.qiandao_item_jieci)
        val title = holder?.findView<TextView>(R.id.qiandao_item_title)
        val user = holder?.findView<TextView>(R.id.qiandao_item_user)
        val qd = holder?.findView<TextView>(R.id.qiandao_item_qiandao)

        // The course picture path is resolved against the activity before it is loaded into the
        // icon.
        CommonUtils.loadCourseImage(activity, CommonUtils.resolveUrl(activity, item.course_pic), icon)
        jieci?.text = "${item.section_sta_end}节"
        title?.text = item.course_name
        user?.text = item.teacher_name
        if (item.sign_status == makeUpStatus) {
            qd?.visibility = View.VISIBLE
            qd?.text = "补签"
            qd?.setBackgroundDrawable(ContextCompat.getDrawable(activity as Context, R.drawable.qiandao_buqian))
            qd?.setTextColor(ContextCompat.getColor(activity as Context, R.color._ff3b30))
        } else if (item.sign_status == signInStatus) {
            qd?.visibility = View.VISIBLE
            qd?.text = "签到"
            qd?.setBackgroundDrawable(ContextCompat.getDrawable(activity as Context, R.drawable.qiandao_qiandao))
            qd?.setTextColor(ContextCompat.getColor(activity as Context, R.color._007aff))
        } else {
            qd?.visibility = View.GONE
            qd?.text = ""
        }
        // Rows whose status matches neither value have empty text at this point, so no click
        // listener is attached for them.
        if (!qd?.text.isNullOrEmpty()) {
            qd?.isClickable = true
            qd?.setOnClickListener { handleSign(item) }
        }
    }

    private fun handleSign(item: QianDaoItemModel) {
        // A make-up sends the task id and the selected date to BuQianActivity. A plain check-in
        // signs directly through the presenter. Any other status does nothing.
        if (item.sign_status == makeUpStatus) {
            // make up sign
            IntentImpl.startActivityForResult(this, BuQianActivity::class.java, requestCode, arrayOf(
                    "taskid" to item.task_id,
                    "date" to presenter.getSelectedDate()))
        } else if (item.sign_status == signInStatus) {
            presenter.sign(item)
        }
    }

    // Gives callers the "2" status value that this fragment otherwise does not use.
    fun getOtherStatus(): String {
        return otherStatus
    }

    override fun onActivityResult(reqCode: Int, resCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resCode, data)
        // Only an OK result that carries a taskid extra marks an item as signed. A cancelled
        // result, or one without the extra, leaves the list as it is.
        if (reqCode == requestCode && resCode == Activity.RESULT_OK) {
            data?.getStringExtra("taskid")?.let {
                presenter.markSigned(it)
            }
        }
    }
}
