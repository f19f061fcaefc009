/*
 * Shows a weekly timetable: a header row of weekday names with dates, a left column of numbered
 * periods, and seven vertical panels, one per weekday, filled with colored course blocks. On
 * create it registers the panels, builds the period column, and then fetches the term's weeks. The
 * selected week drives the header and a second request for that week's courses. Fetched courses
 * get their start period and span parsed, are grouped by weekday into coursesByWeekday, and are
 * drawn into the matching panels after the old blocks are cleared. Picking another week in the
 * wheel popup repeats the header and course steps.
 */
package cn.belvavio.online.activity

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.CourseListModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.WeekLislModel
import cn.belvavio.online.util.DisplayUtil
import cn.belvavio.online.widget.CornerTextView
import cn.belvavio.online.widget.wheel.WheelPickerPopup
import cn.belvavio.online.widget.wheel.adapter.WheelAdapter
import com.bravirio.android.kotlin.extract._dip2px
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.okhttptask.OkHttpTask
import okhttp3.Call
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class CourseTableActivity : BaseToolBarActivity(), View.OnClickListener {

    /**
     * 最大行数
     */
    private val maxSection = 11

    /**
     * Day columns from Monday to Sunday; an index here matches the same index in coursesByWeekday,
     * and that index plus one is the header column.
     */
    private val weekPanels: MutableList<LinearLayout> = mutableListOf()

    /** 按星期分别存储课程（索引0–6 对应周一–周日）。(周一-周日) */
    private val coursesByWeekday = arrayOfNulls<MutableList<CourseListModel>>(7)

    /**
     * Filled once by loadWeeks and shared by the picker's adapter and callbacks.
     */
    private val weeks = mutableListOf<WeekLislModel>()

    /**
     * 绘制从第section节开始持续sectionSpan节数的课程
     */
    private fun drawCourseBlocks(weekPanel: LinearLayout?, courses: List<CourseListModel>) {
        // Blocks are stacked vertically in the panel, so each top margin is measured from the
        // bottom of the previously drawn block; this relies on the courses arriving in ascending
        // period order.
        if (weekPanel == null || courses.isEmpty()) { return }
        var lastCourse = courses[0]
        for (i in 0 until courses.size) {
            val course = courses[i]
            //未安排课程的时段无需画课
            if (course.section == 0 || course.sectionSpan == 0) { continue }
            val wrap = FrameLayout(this)
            // Math.random() is below 1, so the index is 0–9 and always hits a defined color in
            // getCourseColor.
            val colorIndex = (Math.random() * 10).toInt()
            val cornorTextView = CornerTextView(this, getCourseColor(colorIndex), DisplayUtil.dip2px(this, 3f))
            // The height is span times 50dp, so a two-period course is 100dp tall.
            val blockLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    course.sectionSpan * _dip2px(50))
            val textViewlayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // Example: a first course at period 3 with span 2 gets a 100dp top margin and covers
            // periods 3 and 4; a next course at period 7 gets (7 - (3 + 2)) × 50dp = 100dp,
            // leaving periods 5 and 6 empty.
            if(i == 0) {
                // 该条数据的top
                blockLayoutParams.setMargins(0, (course.section - 1) * _dip2px(50), 0, 0)
                lastCourse = course
            } else {
                //该条数据的top减去上一条数据的底部
                blockLayoutParams.setMargins(0,
                        (course.section - (lastCourse.section + lastCourse.sectionSpan)) * _dip2px(50), 0, 0)
                lastCourse = course
            }
            cornorTextView.layoutParams = textViewlayoutParams
            cornorTextView.gravity = Gravity.CENTER
            cornorTextView.textSize = 12f
            cornorTextView.setTextColor(Color.parseColor("#FFFFFF"))
            cornorTextView.text = course.course_name
            wrap.layoutParams = blockLayoutParams
            wrap.addView(cornorTextView)
            wrap.setPadding(2, 2, 2, 2)
            weekPanel.addView(wrap)
            // The detail screen receives the course's name, id, code and teacher id as extras.
            cornorTextView.setOnClickListener { v ->
                IntentImpl.startAcivity(this, CourseDetailActivity::class.java, arrayOf(
                        "course_name" to course.course_name,
                        "course_id" to course.course_id,
                        "course_code" to course.course_code,
                        "teacher_id" to course.teacher_id
                ))
            }
        }
    }

    /**
     * 把每周的课表布局添加到weekPanels列表中
     */
    private fun addWeekPanels(vararg panels: LinearLayout) {
        // The argument order sets the weekday order of the panels.
        for (panel in panels) {
            weekPanels.add(panel)
        }
    }

    /**
     * Set by loadWeeks or by the picker; refreshWeekHeader and loadCoursesForWeek read it, so they
     * run only after one of those assignments.
     */
    private lateinit var currWeek : WeekLislModel

    /**
     * 按星期分类课程：将传入的课程列表根据 weekday 字段（"0"–"6"）
     * 归入对应的周一–周日列表中，同时调用 renderCourses 更新 UI。
     *
     * @param courses 从服务器获取的课程列表
     */
    private fun sortCoursesByWeekday(courses : List<CourseListModel>){
        //每次调用时重置各星期对应的课程集合为空列表
        for(index in 0 until coursesByWeekday.size){
            // New lists on every call keep the courses of a previously shown week from carrying
            // over, and they leave each slot non-null for the cast in renderCourses.
            coursesByWeekday[index] = mutableListOf<CourseListModel>()
        }
        for(course in courses){
            // Weekday "0" is Monday; any other value matches no branch, and that course is
            // dropped.
            when(course.weekday){
                "0" -> coursesByWeekday[0]?.add(course)
                "1" -> coursesByWeekday[1]?.add(course)
                "2" -> coursesByWeekday[2]?.add(course)
                "3" -> coursesByWeekday[3]?.add(course)
                "4" -> coursesByWeekday[4]?.add(course)
                "5" -> coursesByWeekday[5]?.add(course)
                "6" -> coursesByWeekday[6]?.add(course)
            }
        }
        // Redraws all the panels right after grouping.
        renderCourses()
    }

    /**
     * 生成一个包含从 start 到 end 之间每一天的日期字符串列表。
     *
     * @param start 起始日期，格式 yyyyMMdd
     * @param end   结束日期，格式 yyyyMMdd（含）
     * @return 按时间顺序排列的日期字符串列表，包含 start 和 end 自身
     */
    private fun buildDateRange(start : String, end : String) : ArrayList<String>{
        // Both bounds are parsed with this pattern, so callers strip the dashes from the week's
        // dates first.
        val format : SimpleDateFormat = SimpleDateFormat("yyyyMMdd")
        val list = ArrayList<String>()
        list.add(start)
        val cal = Calendar.getInstance()
        cal.time = format.parse(start)
        // Advances one day at a time and adds each day strictly before end; end itself is appended
        // after the loop. If start and end are six days apart, the result has seven entries; if
        // they are equal, that date appears twice.
        while(true){
            cal.add(Calendar.DAY_OF_MONTH, 1)
            if(format.parse(end).after(cal.time)){
                list.add(format.format(cal.time))
            }else{
                break
            }
        }
        list.add(end)
        return list
    }

    /**
     * Maps 0–9 to a fixed palette; any other value gives gray.
     */
    private fun getCourseColor(index : Int) : Int{
        return when (index){
            0 -> Color.parseColor("#95e987")
            1 -> Color.parseColor("#ffb67e")
            2 -> Color.parseColor("#8cc7fe")
            3 -> Color.parseColor("#7ba3eb")
            4 -> Color.parseColor("#e3ade8")
            5 -> Color.parseColor("#f9728b")
            6 -> Color.parseColor("#85e9cd")
            7 -> Color.parseColor("#f5a8cf")
            8 -> Color.parseColor("#a9e2a0")
            9 -> Color.parseColor("#70cec7")
            else -> Color.GRAY
        }
    }

    /**
     * 1 is Monday through 7 for Sunday, matching getTodayWeekday and the header column indices;
     * out-of-range values fall back to Monday's character.
     */
    private fun getChineseWeekday(weekday : Int) : String{
        return when (weekday){
            1 -> "一"
            2 -> "二"
            3 -> "三"
            4 -> "四"
            5 -> "五"
            6 -> "六"
            7 -> "日"
            else -> "一"
        }
    }

    private fun loadWeeks(){
        OkHttpTask.get().url("http://api.campus.example/sign/getcurrentschooltermweeks").build().queue(
                object : NormalCallBack<BaseModel<List<WeekLislModel>>>() {
                    override fun success(t: BaseModel<List<WeekLislModel>>, flag : Int) {
                        handleData(t, flag)
                    }

                    override fun error(e: Call, errMsg: String, flag: Int) {
                        showMessage(errMsg)
                    }
                    private fun handleData(t: BaseModel<List<WeekLislModel>>, flag: Int) {
                        // A null payload leaves weeks empty and skips the header and course loads.
                        if(t.data != null){
                            weeks.addAll(t.data)
                            try{
                                // Takes the first week whose name contains "本周". Each non-matching
                                // week before it sets currWeek to the last week, so when nothing
                                // matches, the last week stays selected.
                                for(week in weeks){
                                    if(week.name.contains("本周")){  //选中名称含"本周"的周次，没有时取最后一周
                                        currWeek = week
                                        break
                                    }
                                    currWeek = weeks[weeks.size - 1]
                                }
                                findViewById<TextView>(R.id.current_week).text = currWeek.name
                            }catch(e : Exception){
                                e.printStackTrace()
                            }
                            // The header needs currWeek's dates, and the courses are fetched for
                            // the same range, so both follow the selection.
                            refreshWeekHeader()
                            loadCoursesForWeek()
                        }
                    }
                }
        )
    }

    private fun loadCoursesForWeek(){
        // Sends the selected week's start and end dates as parameters; the before and after
        // callbacks wrap the request with the loading indicator.
        OkHttpTask.get().url("http://api.campus.example/sign/getweekcourselist")
                .param("start_date", currWeek.weekstartday)
                .param("end_date", currWeek.weekendday)
                .build()
                .queue(object : NormalCallBack<BaseModel<List<CourseListModel>>>(){
                    override fun success(t: BaseModel<List<CourseListModel>>, flag : Int) {
                        handleData(t, flag)
                    }

                    override fun error(e: Call, errMsg: String, flag: Int) {
                        showMessage(errMsg)
                    }

                    override fun empty(flag: Int) {
                        // An empty week clears the old blocks so that the previous week's courses
                        // don't stay on screen.
                        clearCourseViews()
                        showMessage("本周无课程")
                    }

                    override fun before(flag: Int) {
                        showLoading()
                    }

                    override fun after(flag: Int) {
                        hideLoading()
                    }
                    private fun handleData(t: BaseModel<List<CourseListModel>>, flag: Int){
                        if(t.data == null) { return }
                        for(course in t.data){
                            // section_sta_end holds "start-end"; for example, "3-4" gives section
                            // 3 and sectionSpan 4 - 3 + 1 = 2.
                            val sectionList = course.section_sta_end.split("-")
                            val start = sectionList[0]
                            val end = sectionList[1]
                            course.section = start.toInt()
                            course.sectionSpan = end.toInt() - start.toInt() + 1
                            sortCoursesByWeekday(t.data)
                        }
                    }

                })
    }

    private fun showWeekPicker() {
        // Built once and reused; later taps only toggle it.
        if(weekPicker == null){
            // The initial wheel position is the first week whose name contains "本周", or -1 when
            // there is none.
            weekPicker = WheelPickerPopup.Builder<WeekLislModel>(this)
                    .setCurrentIndex(weeks.indexOfFirst { it -> it.name.contains("本周") })
                            .setAdapter(object : WheelAdapter<WeekLislModel>(this, weeks){
                                override fun getItemText(position: Int): CharSequence {
                                    return weeks[position].name
                                }
                            })
                    .setTitle("请选择周数")
                    .setCallBack(object : WheelPickerPopup.PickerCallback{
                        override fun onCancel() {
                        }

                        // Updates the label and the selection, then refreshes the header and the
                        // courses in the same sequence loadWeeks uses.
                        override fun onConfirm(position: Int) {
                            findViewById<TextView>(R.id.current_week).text = weeks[position].name
                            currWeek = weeks[position]
                            refreshWeekHeader()
                            loadCoursesForWeek()
                        }

                    })
                    .build()
        }
        weekPicker!!
                    .toggle(findViewById<TextView>(R.id.current_week))
    }

    //清空各星期面板中的课程视图
    private fun clearCourseViews() {
        // Only panels that have children are cleared.
        for (index in weekPanels.indices.filter { weekPanels[it].childCount > 0 }) {
            weekPanels[index].removeAllViews()
        }
    }


    /*
       绘制课表表头（星期 + 日期）。
       - 遍历每一列，构建 TextView 显示星期名称（一到日），以及对应日期（MMdd 格式）
       - 今天的列以高亮色显示，其余为灰色
     */
    private fun refreshWeekHeader() {
        val weekNames = findViewById<LinearLayout>(R.id.weekNames)
        if (weekNames.childCount != 0) {
            weekNames.removeAllViews()
        }
        // Runs weekPanels.size + 1 times: column 0 is the month label, and columns 1–7 are the
        // weekdays.
        for (index in 0..weekPanels.size) {
            val weekName = TextView(this)
            val tvLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tvLayoutParams.gravity = Gravity.CENTER
            //第0列要窄一些
            if(index == 0){
                tvLayoutParams.weight = 0.8f
                weekName.text = "${getCurrentMonth()}月"
            }else{
                tvLayoutParams.weight = 1f
                // The date list is rebuilt for each column; entry index - 1 is that weekday's
                // date, and substring(4) drops the yyyy to leave MMdd.
                weekName.text = "周${getChineseWeekday(index)}\n" +
                        buildDateRange(currWeek.weekstartday.replace("-", ""), currWeek.weekendday.replace("-", ""))
                                .get(index - 1).substring(4)
                // Only the column for today's weekday turns blue, even when the displayed week is
                // not the current one.
                if (index == getTodayWeekday()) {
                    weekName.setTextColor(Color.parseColor("#007AFF"))
                } else {
                    weekName.setTextColor(Color.parseColor("#757575"))
                }
            }
            weekName.gravity = Gravity.CENTER_HORIZONTAL
            weekName.layoutParams = tvLayoutParams
            weekName.textSize = 14f
            weekNames.addView(weekName)
        }
    }

    /*
        生成左侧节次序号栏。
        从 1 到 maxSection 依次创建 TextView，
        并垂直堆叠在 R.id.sections 布局中。
     */
    private fun buildSectionColumn() {
        // Each row is 50dp, the same unit drawCourseBlocks uses, so the blocks line up with the
        // period numbers.
        for (index in 1..maxSection) {
            val sections = TextView(this)
            val tvLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, _dip2px(50))
            tvLayoutParams.gravity = Gravity.CENTER
            sections.gravity = Gravity.CENTER
            sections.text = index.toString()
            sections.layoutParams = tvLayoutParams
            findViewById<LinearLayout>(R.id.sections).addView(sections)
        }
    }

    /*
        获取今天星期的映射编号。
        将 Calendar 的周一 (2) – 周六 (7) 映射为 1–6，周日 (1) 映射为 7。
     */
    private fun getTodayWeekday() = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1).let {
        // Sunday gives 1 - 1 = 0, which becomes 7.
        if (it > 0) it else 7
    }

    /**
     * Calendar months are zero-based, hence the + 1.
     */
    private fun getCurrentMonth() = Calendar.getInstance().get(Calendar.MONTH) + 1

    /**
     * 按星期渲染课程表
     */
    private fun renderCourses() {
        clearCourseViews()
        for (index in 0 until weekPanels.size){
            val weekPanel = weekPanels[index]
            // The cast relies on sortCoursesByWeekday having set all seven slots, which it does
            // before calling this method.
            drawCourseBlocks(weekPanel, coursesByWeekday[index] as MutableList<CourseListModel>)
        }
    }

    private var weekPicker : WheelPickerPopup<WeekLislModel>? = null

    /**
     * Only the week label is registered with this listener, in onCreate.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.current_week -> {
                showWeekPicker()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_table)
        // The panels are registered before any data arrives, since the header's loop count and the
        // course drawing both iterate weekPanels.
        addWeekPanels(findViewById<LinearLayout>(R.id.weekPanel_1),
                findViewById<LinearLayout>(R.id.weekPanel_2),
                findViewById<LinearLayout>(R.id.weekPanel_3),
                findViewById<LinearLayout>(R.id.weekPanel_4),
                findViewById<LinearLayout>(R.id.weekPanel_5),
                findViewById<LinearLayout>(R.id.weekPanel_6),
                findViewById<LinearLayout>(R.id.weekPanel_7))
        findViewById<TextView>(R.id.current_week).setOnClickListener(this)
        setToolbarTitle("课程表")
        buildSectionColumn()
        // Starts the chain of week selection, header and course loading.
        loadWeeks()
    }
}
