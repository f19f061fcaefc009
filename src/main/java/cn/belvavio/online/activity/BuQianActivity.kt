/*
 * Collects a make-up sign-in request for the task and date passed in the intent. onCreate creates
 * a BuQianPresenter and asks it to load the course info. bindModel then fills in the course, the
 * time and a default type, and wires up the reason counter, the type picker, the photo controls
 * and the submit button. The chosen photo path lives in the presenter's pickedPhotoPath: showPhoto
 * writes it, and the image click, the delete button and submit read it. returnResult sends the
 * task id back to the caller and closes the screen.
 */
package cn.belvavio.online.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.BuQianModel
import cn.belvavio.online.presenter.BuQianPresenter
import cn.belvavio.online.util.GlideHelper

import com.bravirio.android.kotlin.extract._toast
import com.bravirio.android.kotlin.extract.impl.IntentImpl

import me.iwf.photopicker.PhotoPicker

class BuQianActivity : BaseToolBarActivity() {

    private lateinit var mPresenter: BuQianPresenter
    private var taskId: String? = null
    private var date: String? = null
    val maxInputLength = 200

    private fun showPhoto(path: String) {
        mPresenter.pickedPhotoPath = path
        if (mPresenter.pickedPhotoPath.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.buqian_delete).visibility = View.GONE
            GlideHelper.with(this).load(R.mipmap.jiaxiao_publish_add_img).centerCrop().into(findViewById<ImageView>(R.id.buqian_img))
        } else {
            findViewById<ImageView>(R.id.buqian_delete).visibility = View.VISIBLE
            GlideHelper.with(this).load("file://${path}").centerCrop().into(findViewById<ImageView>(R.id.buqian_img))
        }
    }

    private fun showCoursePicker() {
        mPresenter.showTypePicker()
                .toggle(findViewById<TextView>(R.id.buqian_course))
    }

    private fun initData() {
        setToolbarTitle("补签")
        // Both values come from the intent. If either is missing, only a toast is shown and
        // nothing is loaded.
        if (taskId.isNullOrEmpty() || date.isNullOrEmpty()) {
            _toast(this@BuQianActivity, "id 获取失败，请退出页面重试")
        } else {
            // Posting to the view's message queue runs the load after onCreate has returned, not
            // during it.
            findViewById<TextView>(R.id.buqian_type_name).post(Runnable {
                mPresenter.loadSignCourseInfo(taskId!!, date!!)
            })
        }
    }

    private fun submit() {
        val typeText = findViewById<TextView>(R.id.buqian_type_name).text
        if (typeText.isNullOrEmpty()) {
            showMessage("请选择请假类型")
            // The picker opens right away so the user can fill in the missing type.
            showCoursePicker()
        } else {
            val etText = findViewById<EditText>(R.id.buqian_et).text
            if (etText.isNullOrEmpty()) {
                showMessage("请填写补签理由")
                findViewById<EditText>(R.id.buqian_et).isFocusableInTouchMode = true
            } else {

                // The checks run in order: type, then reason, then photo. Only the first missing
                // item is reported on each tap.
                if (mPresenter.pickedPhotoPath.isNullOrEmpty()) {
                    showMessage("请选择假条图片")
                } else {
                    // The presenter turns the displayed type label back into the value the request
                    // sends.
                    val type = mPresenter.toLeaveTypeValue(findViewById<TextView>(R.id.buqian_type_name).text.toString())
                    val content = findViewById<EditText>(R.id.buqian_et).text.toString()
                    val picture = mPresenter.pickedPhotoPath
                    // model!! expects the presenter to hold the loaded model by the time the form
                    // can be submitted, and its section_start_end is sent along with the request.
                    mPresenter.uploadAndSubmit(taskId!!, date!!, type, content, picture, mPresenter.model!!.section_start_end)
                }
            }
        }
    }

    private fun openPhotoPicker() {
        // The picker is limited to one photo to match the single pickedPhotoPath slot, and the
        // camera and GIFs are allowed.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(true)
                .setPreviewEnabled(true)
                .start(this, PhotoPicker.REQUEST_CODE)
    }

    fun bindModel(data: BuQianModel) {
        findViewById<TextView>(R.id.buqian_course_value).setText(data.course_name)
        findViewById<TextView>(R.id.buqian_time_value).setText("${data.cls_date} ${data.weekday} ${data.section_start_end}, ${data.section_time}")
        val leaveType = findViewById<TextView>(R.id.buqian_type_name)
        // The type label starts with the first value of the presenter's personalLeaveOption.
        leaveType.setText(mPresenter.personalLeaveOption.first)


        // bind reason
        findViewById<TextView>(R.id.buqian_et_left).setText("还可以输入${maxInputLength} 字")
        // The length filter caps the reason at maxInputLength characters, so the remaining count
        // shown below never goes negative.
        findViewById<EditText>(R.id.buqian_et).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxInputLength))
        findViewById<EditText>(R.id.buqian_et).isFocusable = true
        findViewById<EditText>(R.id.buqian_et).isFocusableInTouchMode = true
        findViewById<EditText>(R.id.buqian_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The remaining count is recomputed from the full text on every change. For example,
            // 50 typed characters show 150 left out of 200.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (null == s || s.isEmpty()) {
                    findViewById<TextView>(R.id.buqian_et_left).setText("还可以输入${maxInputLength} 字")
                } else findViewById<TextView>(R.id.buqian_et_left).setText("还可以输入${maxInputLength - s.length}字")
            }
        })

        // bindEvent
        findViewById<RelativeLayout>(R.id.buqian_type).isClickable = true
        findViewById<RelativeLayout>(R.id.buqian_type).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showCoursePicker()
            }
        })

        findViewById<ImageView>(R.id.buqian_img).isClickable = true
        findViewById<ImageView>(R.id.buqian_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no photo yet, a tap opens the picker. With a photo, a tap previews that
                // single local file in the pager at index 0.
                if (mPresenter.pickedPhotoPath.isNullOrEmpty()) openPhotoPicker()
                else IntentImpl.startAcivity(this@BuQianActivity, PhotoPagerActivity::class.java, "lists" to listOf("file://" + mPresenter.pickedPhotoPath), "list_position" to 0)
            }
        })

        findViewById<Button>(R.id.buqian_ok).isClickable = true
        findViewById<Button>(R.id.buqian_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                submit()
            }
        })

        findViewById<ImageView>(R.id.buqian_delete).isClickable = true
        findViewById<ImageView>(R.id.buqian_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPhoto("")
            }
        })
        // The form starts with no photo, so the placeholder is shown and the delete icon is
        // hidden, which matches an empty pickedPhotoPath.
        showPhoto("")
    }

    /**
     * This sets the type label shown in the form, and submit later reads the type back from this
     * same view.
     */
    fun setTypeName(name: String) {
        findViewById<TextView>(R.id.buqian_type_name).setText(name)
    }

    /**
     * The task id is returned with RESULT_OK so the caller can tell which task was handled, and
     * then the screen closes.
     */
    fun returnResult() {
        val intent = Intent()
        intent.putExtra("taskid", taskId);
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            val urls = data?.getStringArrayListExtra("SELECTED_PHOTOS")
            // A cancelled or empty selection keeps the current photo. Otherwise only the first
            // returned path is used.
            if (null == urls || 0 == urls.size) return
            showPhoto(urls[0])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buqian)
        taskId = intent.getStringExtra("taskid")
        date = intent.getStringExtra("date")
        // The presenter has to exist before initData runs, because the posted load calls it.
        mPresenter = BuQianPresenter(this)

        initData()
    }
}
