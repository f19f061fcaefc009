/*
 * Shows one course's details as a list of labelled rows. onCreate reads the course name, id, code
 * and teacher id from the intent extras, puts the name in the toolbar and requests the course info
 * with the other three values. The callback shows a loading indicator while the request runs and
 * displays any error message it receives. On success it turns the response into five strings in
 * detailList, and setupList either creates the list adapter on first use or refreshes it, then
 * shows the content.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.CourseDetail
import cn.belvavio.online.model.NormalCallBack

import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.bravirio.okhttptask.OkHttpTask

import okhttp3.Call

class CourseDetailActivity : BaseToolBarActivity() {

    private lateinit var course_name: String
    private lateinit var course_id: String
    private lateinit var course_code: String
    private lateinit var teacher_id: String

    /**
     * Row strings are kept in display order. The adapter reads them by position, and titleFor
     * supplies the matching label.
     */
    private val detailList: MutableList<String> = ArrayList()

    private fun loadCourseInfo() {
        OkHttpTask.get().url("http://api.campus.example/sign/getcourseinfo")
                .param("course_id", course_id)
                .param("course_code", course_code)
                .param("teacher_id", teacher_id)
                .build()
                .queue(object : NormalCallBack<BaseModel<CourseDetail>>() {

                    override fun empty(tag: Int?) {

                    }

                    override fun error(call: Call, msg: String?, tag: Int?) {
                        // An error that comes without a message shows nothing.
                        if (null != msg) showMessage(msg)
                    }

                    override fun before(tag: Int?) {
                        showLoading()
                    }

                    override fun after(tag: Int?) {
                        hideLoading()
                    }

                    fun handleResult(t: BaseModel<CourseDetail>, tag: Int?) {
                        val data: CourseDetail? = t.data
                        // If the response has no data, setupList is never called and no rows
                        // appear.
                        if (null != data) {
                            // group the section times by week
                            val timeMap = LinkedHashMap<String, String>()
                            data.section_info.forEach {
                                // Each line "\n" + weekday + ", " + section_time is appended to
                                // any text already stored for the same weeks value, and
                                // LinkedHashMap keeps the weeks in the order they first appear.
                                // For example, the entries (weeks "1-8", Mon, 8:00) and (weeks
                                // "1-8", Wed, 10:00) store "\nMon, 8:00\nWed, 10:00" under "1-8".
                                timeMap.put(it.weeks, (if (timeMap[it.weeks].isNullOrEmpty()) "" else timeMap.get(it.weeks)) + "\n" + it.weekday + ", " + it.section_time)
                            }
                            var timeResult = ""
                            if (timeMap.isNotEmpty()) {
                                for (k in timeMap) {
                                    // Each week label is followed directly by its lines. The
                                    // example above gives "1-8\nMon, 8:00\nWed, 10:00\n", and the
                                    // later trim() removes the final newline.
                                    timeResult += "${k.key}${k.value}\n"
                                }
                            }
                            // The order of these adds fixes the rows as name, teacher, class,
                            // count and time, which match titleFor's positions 0 to 4.
                            detailList.add(data.course_name)
                            detailList.add(data.teacher_name)
                            detailList.add(data.class_name)
                            detailList.add(data.total_count)
                            detailList.add(timeResult.trim())

                            setupList()
                        }
                    }

                    override fun success(o: BaseModel<CourseDetail>?, tag: Int?) {
                        handleResult(o as BaseModel<CourseDetail>, tag)
                    }
                })
    }

    private fun setupList() {
        // Paging is turned off because the whole detail arrives in one response.
        findViewById<MultiRecyclerView>(R.id.rlv_course_detail).setLoadMoreEnabled(false)
        // If an adapter already exists it is only notified, so later calls redraw detailList
        // without configuring the list again.
        if (findViewById<MultiRecyclerView>(R.id.rlv_course_detail)?.adapter != null) {
            findViewById<MultiRecyclerView>(R.id.rlv_course_detail).adapter.notifyDataSetChanged()
        } else {
            findViewById<MultiRecyclerView>(R.id.rlv_course_detail)?.config(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {

                override fun getItemCount(): Int {
                    return detailList.size
                }

                override fun bindHolder(viewHolder: BaseViewHolder?, position: Int) {
                    viewHolder?.setViewText(R.id.item_course_detail_title, titleFor(position))
                            ?.setViewText(R.id.item_course_detail_content, detailList[position])
                }

                // This maps a row index to its label, and any index outside the listed cases falls
                // back to the course label.
                fun titleFor(position: Int): String {
                    when (position) {
                        0 -> return "课程"
                        1 -> return "教师"
                        2 -> return "班级"
                        3 -> return "人数"
                        4 -> return "时间"
                        5 -> return "属性"
                        else -> return "课程"
                    }
                }

                override fun getViewType(position: Int): Int {
                    return R.layout.item_course_detail
                }

                override fun isItemClickable(): Boolean {
                    return false
                }
            })
        }
        // The list switches to its content view only after the rows are ready.
        findViewById<MultiRecyclerView>(R.id.rlv_course_detail).setViewState(MultiRecyclerView.ViewState.CONTENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)

        course_name = intent.extras.getString("course_name")
        course_id = intent.extras.getString("course_id")
        course_code = intent.extras.getString("course_code")
        teacher_id = intent.extras.getString("teacher_id")

        setToolbarTitle(course_name)

        loadCourseInfo()
    }
}
