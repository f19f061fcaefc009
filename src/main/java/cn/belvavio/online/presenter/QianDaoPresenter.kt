/*
 * Backs the sign-in fragment. It lists the last seven calendar days, loads the courses for the
 * chosen day, and posts sign-ins. The fragment reads `getItems` and `getSelectedDate`. Loads
 * rewrite `items` and report through `onLoadComplete`, while `sign` and `markSigned` change
 * `sign_status` in place and ask the fragment to redraw. `buildDates` must run before
 * `getSelectedDate` or `loadSelectedDay`, because `dates` starts empty.
 */
package cn.belvavio.online.presenter

import cn.belvavio.online.fragment.MainQianDaoFragment
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.QianDaoItemModel
import cn.belvavio.online.widget.wheel.WheelPickerPopup
import cn.belvavio.online.widget.wheel.adapter.WheelAdapter
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.okhttptask.OkHttpTask
import okhttp3.Call
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class QianDaoPresenter(private val fragment: MainQianDaoFragment) : GenericBase<MainQianDaoFragment>() {
    //签到课程
    private val items = mutableListOf<QianDaoItemModel>()
    //可选日期：今天及之前六天
    private val dates = mutableListOf<String>()
    private var selectedIndex = 0
    private var datePicker: WheelPickerPopup<String>? = null

    /**
     * Steps back one day per entry, so `Calendar` rolls across month and year ends. Run on the 1st
     * of a month, the second entry is the last day of the previous month. The selection resets to
     * index 0, which is today.
     */
    fun buildDates() {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val calendar = Calendar.getInstance()
        dates.clear()
        for (i in 0 until 7) {
            dates.add(format.format(calendar.time))
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        selectedIndex = 0
    }

    /**
     * Returns the live list, not a copy, so each load changes what the fragment already holds.
     */
    fun getItems(): List<QianDaoItemModel> = items

    /**
     * Throws IndexOutOfBoundsException while `dates` is empty.
     */
    fun getSelectedDate(): String = dates[selectedIndex]

    /**
     * 获取所选日期的签到课程
     */
    fun loadSelectedDay() {
        OkHttpTask.get().url("http://api.campus.example/sign/getsignlist")
                .param("date", getSelectedDate())
                .build()
                .queue(object : NormalCallBack<BaseModel<List<QianDaoItemModel>>>() {
                    override fun success(t: BaseModel<List<QianDaoItemModel>>, id: Int?) {
                        items.clear()
                        items.addAll(t.data!!)
                        if (fragment.isAdded) fragment.onLoadComplete(null)
                    }

                    // An empty reply clears the list, so the previous day's courses don't stay on
                    // screen.
                    override fun empty(id: Int?) {
                        items.clear()
                        if (fragment.isAdded) fragment.onLoadComplete(null)
                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        if (fragment.isAdded) {
                            message?.let { fragment.activity?._toast(it) }
                            // A message means the load failed; `null`, as passed above, means it
                            // succeeded.
                            fragment.onLoadComplete(message)
                        }
                    }
                })
    }

    /**
     * Built once, then reused. The start index is taken from `selectedIndex` at the first build
     * only.
     */
    fun getDatePicker(): WheelPickerPopup<String> {
        val picker = datePicker ?: WheelPickerPopup.Builder<String>(fragment.activity!!)
                .setCurrentIndex(selectedIndex)
                .setAdapter(object : WheelAdapter<String>(fragment.activity, dates) {
                    override fun getItemText(index: Int): CharSequence {
                        return getItem(index)
                    }
                })
                .setTitle("请选择日期").setCallBack(object : WheelPickerPopup.PickerCallback {
                    override fun onCancel() {
                    }

                    // Only the index changes and the header refreshes. `loadSelectedDay` is not
                    // called from here.
                    override fun onConfirm(index: Int) {
                        selectedIndex = index
                        fragment.refreshTop()
                    }
                })
                .build()
        datePicker = picker
        return picker
    }

    /**
     * 签到
     */
    fun sign(item: QianDaoItemModel) {
        // The reply body is ignored. The status is set on the item even when the fragment is
        // detached, and a redraw happens only while it is attached. An empty reply reaches the
        // no-op `empty` hook.
        OkHttpTask.post().url("http://api.campus.example/sign/dosign")
                .param("task_id", item.task_id)
                .param("course_id", item.course_id)
                .param("class_id", item.class_id)
                .build()
                .queue(object : NormalCallBack<BaseModel<QianDaoItemModel>>() {
                    override fun success(t: BaseModel<QianDaoItemModel>, id: Int?) {
                        item.sign_status = fragment.getOtherStatus()
                        if (fragment.isAdded) {
                            fragment.activity?._toast("签到成功")
                            fragment.setupRecyclerView()
                        }
                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        message?.let { fragment.activity?._toast(it) }
                    }
                })
    }

    /**
     * 补签成功后更新该课程状态
     */
    fun markSigned(taskId: String) {
        // Every item with a matching `task_id` is updated. With no match the list is unchanged,
        // but it is still redrawn.
        items.filter { it.task_id == taskId }.forEach { it.sign_status = fragment.getOtherStatus() }
        fragment.setupRecyclerView()
    }
}
