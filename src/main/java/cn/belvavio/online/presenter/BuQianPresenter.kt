/*
 * Drives the retroactive sign-in screen: it fetches the course for a task and date, keeps it in
 * model, and later uses it to build the submission. Submitting is a two-step chain in which the
 * chosen file is uploaded first and the returned URL is passed to submitRetroactive, which posts
 * the course fields, the sign time range and the reason. The presenter also builds the leave-type
 * wheel picker, remembers its confirmed index, and maps the shown label back to its numeric type.
 * loadSignCourseInfo must succeed before a submission, because submitRetroactive reads model.
 */
package cn.belvavio.online.presenter

import cn.belvavio.online.activity.BuQianActivity
import cn.belvavio.online.common.ServerConfig
import cn.belvavio.online.common.CommonString
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.BuQianModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.UploadFileModel
import cn.belvavio.online.util.CommonUtils
import cn.belvavio.online.widget.wheel.WheelPickerPopup
import cn.belvavio.online.widget.wheel.adapter.WheelAdapter
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.okhttptask.OkHttpTask
import com.bravirio.okhttptask.callback.StringCallBack
import okhttp3.Call

class BuQianPresenter(context: BuQianActivity):GenericBase<BuQianActivity>(){
    private val activity: BuQianActivity? =context
    //课程实体
    var model: BuQianModel? =null
    /**
     * Each option pairs the label shown in the picker with the value sent as add_sign_type:
     * personal leave is 1 and sick leave is 2.
     */
    val personalLeaveOption=Pair("事假",1)
    private val sickLeaveOption=Pair("病假",2)
    /**
     * Picker rows follow this list's order, so selectedIndex 0 is personal leave and 1 is sick
     * leave.
     */
    private val typeNames: List<String> = listOf(personalLeaveOption.first, sickLeaveOption.first)
    /**
     * Kept between picker openings, so the wheel reopens on the last confirmed type.
     */
    private var selectedIndex = 0
    var pickedPhotoPath: String? = null

    /**
     * 获取补签课程信息
     */
    fun loadSignCourseInfo(task_id: String,date:String){
        // 转换日期格式
        val dateString =CommonUtils.formatDate(date)
        activity?.showLoading()
        OkHttpTask.get().url("http://api.campus.example/sign/getAddSignCourseInfo")
            .param("task_id", task_id)
            .param("date",dateString)
            .build()
            .queue(object : NormalCallBack<BaseModel<BuQianModel>>() {

                override fun success(t: BaseModel<BuQianModel>, id: Int?) {
                    // Stored before binding so that submitRetroactive later reads the same course
                    // the screen shows.
                    model=t.data
                    activity?.bindModel(t.data)
                }

                override fun after(id: Int?) {
                    activity?.hideLoading()
                }

                override fun empty(id: Int?) {
                    // model is left unchanged when the response carries no data.
                    activity?._toast("暂无数据")
                }

                override fun error(call: Call?, message: String?, id: Int?) {
                    if (message!=null){
                        message?.let { activity?._toast(it) }
                    }
                }

            })

    }

    /**
     * 上传文件并提交补签
     */

    fun uploadAndSubmit(mTaskID: String, mDate: String, addSignType: Int, reason: String, filePath: String?
    , section_sta_end: String){
        activity?.showLoading()
        // Only a non-empty filePath starts the upload; the submission is sent from the upload's
        // success callback, so it carries the uploaded file's URL.
        if (!filePath.isNullOrEmpty()){
            //上传文件
            OkHttpTask
                .upload().url(ServerConfig.FILE_HOST)
                .file(filePath)
                .header("token", CommonString.token)
                .build()
                .queue(object : NormalCallBack<BaseModel<UploadFileModel>>() {

                    override fun success(t: BaseModel<UploadFileModel>, id: Int?) {
                        // The loading indicator is not hidden here; the callbacks of the
                        // submission request hide it.
                        submitRetroactive(mTaskID, mDate,addSignType,reason,t.data.url,section_sta_end)

                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        activity?.hideLoading()
                        if (message!=null){
                            message?.let { activity?._toast(it) }
                        }
                    }

                })
        }

    }

    private fun submitRetroactive(taskId: String, signDate: String, addSignType: Int, signReason: String,
                                  sign_application:String,sectionStaEnd: String){
        // Without a loaded course nothing is posted.
        val course = model
        if (course != null) {
            // 拼接 sign_date_start 和 sign_date_end，基于课程节次时间
            val selectedSection = course.section_time
            // section_time is split on "-", so "08:00-09:40" gives startTime "08:00" and endTime
            // "09:40"; a value without "-" makes index 1 throw.
            val startTime = selectedSection.split("-")[0]  // 开始节次时间
            val endTime = selectedSection.split("-")[1]    // 结束节次时间

            // Dashes in cls_date become slashes and seconds are appended, so a start time of
            // "08:00" is sent as the slash-separated date followed by "08:00:00".
            val signDateStart = course.cls_date.replace("-", "/") + " " + "$startTime:00"
            val signDateEnd =   course.cls_date.replace("-", "/") + " " + "$endTime:00"
            // A label such as "1-2节" is sent as "1-2".
            val sectionStaEndWithoutJie = sectionStaEnd.replace("节", "") // 去掉“节”
            OkHttpTask.post().url("http://api.campus.example/sign/retroactive")
                .param("course_id", course.course_id)
                .param("course_code", course.course_code)
                .param("task_id", taskId)
                .param("course_name",course.course_name)
                .param("teacher_id", course.teacher_id)
                .param("class_id", course.class_id)
                .param("add_sign_type", addSignType.toString())
                .param("sign_date_start", signDateStart)
                .param("sign_date_end", signDateEnd)
                .param("sign_reason", signReason)
                .param("sign_application",sign_application)
                .param("section_sta_end",sectionStaEndWithoutJie)
                .build()
                .queue(object : StringCallBack() {

                    override fun success(t: String?, id: Int?) {
                        activity?.hideLoading()
                        // The response body is not inspected; any success callback counts as a
                        // completed submission.
                        activity?.returnResult()
                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        activity?.hideLoading()
                        if (message!=null){
                            message?.let { activity?.showMessage(it) }
                        }
                    }

                })
        }

    }

    /**
     * 类型选择
     */
    fun showTypePicker():WheelPickerPopup<String> {
        return WheelPickerPopup.Builder<String>(activity!!)
            .setCurrentIndex(selectedIndex)
            .setAdapter(object : WheelAdapter<String>(activity, typeNames) {
                override fun getItemText(index: Int): CharSequence {
                    return getItem(index)
                }
            })
            .setTitle("请选择补签类型").setCallBack(object : WheelPickerPopup.PickerCallback {
                override fun onCancel() {
                    // 用户取消操作
                }

                override fun onConfirm(index: Int) {
                    // Storing the index here lets the next showTypePicker open on this choice.
                    selectedIndex = index
                    activity?.setTypeName(typeNames[selectedIndex])
                }
            })
        .build()
    }

    /**
     * Convert the selected type name into its numeric leave type.
     */
    fun toLeaveTypeValue(text: String): Int {
        // Only the sick-leave label maps to 2; any other text falls back to 1, personal leave.
        return if (text == sickLeaveOption.first) sickLeaveOption.second else personalLeaveOption.second
    }

}
