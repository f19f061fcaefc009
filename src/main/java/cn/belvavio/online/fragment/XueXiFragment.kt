/*
 * Shows the course list for one school term in a MultiRecyclerView. The term id and title come
 * from the arguments that newInstance sets, or later from setTitleAndLoad; either path calls
 * loadCourses. loadCourses shows loading and sends a GET with school_term_id. Its callbacks refill
 * the shared courses list, switch the view state and hide loading in after. refreshList builds the
 * adapter on the first success and only notifies it after that, because the adapter reads courses
 * by position. Tapping a row opens XueXiKeChengListActivity with that course's ids and title.
 */
package cn.belvavio.online.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.belvavio.online.BaseFragment
import cn.belvavio.online.R
import cn.belvavio.online.activity.XueXiKeChengListActivity
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.XueQIKeChengModel
import cn.belvavio.online.util.CommonUtils
import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.jiang.android.multirecyclerview.adapter.BaseAdapter
import com.jiang.android.multirecyclerview.adapter.BaseViewHolder
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.okhttptask.OkHttpTask
import kotlinx.android.synthetic.main.fragment_xue_xi.*
import okhttp3.Call

class XueXiFragment : BaseFragment() {
    /**
     * The callbacks and the adapter share this list; it is cleared and refilled in place, so the
     * adapter created once keeps reading current data.
     */
    private val courses: MutableList<XueQIKeChengModel> = mutableListOf()

    private fun loadCourses(schoolTermId: String) {
        showLoading("", "")
        OkHttpTask.get()
                .url("http://onlineapi.campus.example/user/getschooltermcourselist")
                .param("school_term_id", schoolTermId)
                .build()
                .queue(object : NormalCallBack<BaseModel<List<XueQIKeChengModel>>>() {
                    override fun success(data: BaseModel<List<XueQIKeChengModel>>, code: Int?) {
                        // Replaces the earlier contents, so loading another term does not add to
                        // the courses of the previous one.
                        courses.clear()
                        courses.addAll(data.data)
                        refreshList()
                    }

                    override fun after(code: Int?) {
                        hideLoading()
                    }

                    override fun empty(code: Int?) {
                        // The list is cleared without notifying the adapter; the EMPTY state takes
                        // the place of the content view.
                        courses.clear()
                        xuexi_recycler.viewState = MultiRecyclerView.ViewState.EMPTY
                    }

                    // A failure shows the error view in place of whatever list was shown before;
                    // loading is still hidden in after.
                    override fun error(call: Call?, msg: String?, code: Int?) {
                        xuexi_recycler.viewState = MultiRecyclerView.ViewState.ERROR
                    }
                })
    }

    private fun refreshList() {
        // The adapter is null only until the first successful load; after that the same adapter is
        // reused and only told to rebind.
        val adapter = xuexi_recycler.adapter
        if (adapter != null)
            adapter.notifyDataSetChanged()
        else {
            xuexi_recycler.config(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {

                override fun getItemCount(): Int {
                    return courses.size
                }

                override fun getLayoutID(i: Int): Int {
                    return R.layout.item_xuexi
                }

                @SuppressLint("SetTextI18n")
                override fun onBindView(baseViewHolder: BaseViewHolder?, i: Int) {
                    // Each bind looks up the row's views by id in item_xuexi.
                    val kecheng_img = baseViewHolder?.getView(R.id.xuexi_img) as ImageView
                    val kecheng_title = baseViewHolder?.getView(R.id.xuexi_title) as TextView
                    val kecheng_teacher = baseViewHolder?.getView(R.id.xuexi_teacher) as TextView
                    val kecheng_xueshi = baseViewHolder?.getView(R.id.xuexi_xueshi) as TextView
                    val kecheng_xuezhou = baseViewHolder?.getView(R.id.xuexi_xuezhou) as TextView
                    val kecheng_xuefen = baseViewHolder?.getView(R.id.xuexi_xuefen) as TextView

                    CommonUtils.loadCourseImage(activity, CommonUtils.resolveUrl(activity, courses[i].course_pic), kecheng_img)
                    // For example, major "Math" and course "Algebra" give "Math / Algebra".
                    kecheng_title.text = courses[i].major_name + " / " + courses[i].course_name
                    // String concatenation shows a null teacher or assistant name as "null".
                    kecheng_teacher.text = "主讲： " + courses[i].teacher_name + "   助教： " + courses[i].assist_teacher_name
                    kecheng_xueshi.text = "学时  " + courses[i].class_hour
                    kecheng_xuezhou.text = "学周 " + courses[i].teach_weeks
                    kecheng_xuefen.text = "学分 " + courses[i].credit
                }

                override fun clickable(): Boolean {
                    return true
                }

                // position indexes the same courses list that getItemCount reports, so it matches
                // the row that was tapped.
                override fun onItemClick(view: View?, position: Int) {
                    IntentImpl.startAcivity(activity,
                            XueXiKeChengListActivity::class.java,
                            "task_id" to courses[position].task_id!!,
                            "course_id" to courses[position].course_id!!,
                            "teacher_id" to courses[position].teacher_id!!,
                            "title" to courses[position].major_name + " / " + courses[position].course_name)
                }
            })
        }
        // Each load fetches the term's full list in one request, so load-more is turned off.
        xuexi_recycler.setLoadMoreEnabled(false)
        // Set on every success, so an earlier EMPTY or ERROR state is replaced by the list.
        xuexi_recycler.viewState = MultiRecyclerView.ViewState.CONTENT
    }

    /**
     * Switches an existing fragment to another term; the title changes right away while the
     * request is still pending.
     */
    fun setTitleAndLoad(schoolTermId: String?, title: String?) {
        loadCourses(schoolTermId!!)
        xuexi_title.text = title
    }

    override fun getLayoutId(): Int = R.layout.fragment_xue_xi


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The arguments come from newInstance, so the first load uses the term given when the
        // fragment was created.
        xuexi_title.text = arguments.getString("title")
        val schoolTermId = arguments.getString("school_term_id")
        loadCourses(schoolTermId)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object XueXiFragmentFactory {
        /**
         * Both values are stored in the argument Bundle, which Android restores when the fragment
         * is recreated, so onActivityCreated can read them again.
         */
        fun newInstance(schoolTermId: String?, title: String?): XueXiFragment {
            val fragment = XueXiFragment()
            val bundle = Bundle()
            bundle.putString("school_term_id", schoolTermId)
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }
}
