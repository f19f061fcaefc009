/*
 * Shows one course task (homework, practice or guided study) and lets a student answer and submit
 * it. onCreate reads the task id, type and starting status from the intent, then loadTaskDetail
 * fetches the task, sets the bottom button and the row count, and calls refreshList. refreshList
 * builds a list of up to three rows: a header, an objective section and a subjective section with
 * a photo grid. Choice and judgement answers come back from child screens through
 * onActivityResult. Submitting runs validateAndSubmit, then uploadImages if photos were picked,
 * then loadQuestionList when subjective questions exist, and finally submitAnswers, which posts
 * everything and closes the screen. These steps share the loaded model, the two status codes, the
 * photo list, the question lists and the uploaded URLs.
 */
package cn.belvavio.online.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.common.CommonString
import cn.belvavio.online.common.ServerConfig
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.KechengMainItemModel
import cn.belvavio.online.model.KechengMainModel
import cn.belvavio.online.model.KechengQuestionModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.UploadFileModel
import cn.belvavio.online.util.CommonUtils
import cn.belvavio.online.util.ImageCompressor
import cn.belvavio.online.util.Logger
import cn.belvavio.online.widget.IconTextView
import cn.belvavio.online.widget.RoundFillTextView

import com.bravirio.android.kotlin.extract._d
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.okhttptask.OkHttpTask

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.iwf.photopicker.PhotoPickerActivity

import okhttp3.Call

import org.json.JSONArray
import org.json.JSONObject

import java.util.Collections
import java.util.Comparator
import java.util.HashMap

/**
 * Implements View.OnClickListener only for the bottom commit button, which onCreate wires up
 * through setClickListeners.
 */
class KeChengMainActivity : BaseToolBarActivity(), View.OnClickListener {

    /**
     * Read from the intent in onCreate and sent with every request and every child screen, so it
     * must be set before loadTaskDetail runs.
     */
    private lateinit var publishId: String
    //0未开始
    //1进行中
    //2已结束
    private var operatorStatus: Int = 0
    //课程任务类型 1作业、2练习、3导学
    private var type: Int = 0
    //当前提交完成的状态 0为未作答 1为教师未批改答案 2为教师已批改答案
    private var status = 0
    /**
     * Assigned only in loadTaskDetail's success callback. onClick checks isInitialized before
     * submitting, and the row binders run only after refreshList, which is called once this is
     * set.
     */
    private lateinit var kechentMainModel: KechengMainModel
    private lateinit var title: String
    /**
     * Set in onCreate only for type 1, 2 or 3, and used to build the button, header and
     * answer-link texts.
     */
    private lateinit var statusStr: String
    /**
     * Tracks whether the header's attachment list is open; the expand click flips it.
     */
    private var expanded: Boolean = false
    /**
     * Kept so onActivityResult can refresh the photo grid after the picker returns.
     */
    private var picRecyclerView: RecyclerView? = null
    /**
     * The three request codes tell onActivityResult whether a result came from the photo picker,
     * the choice-question screen or the judgement-question screen.
     */
    private val photoRequestCode = 1
    private val selectRequestCode = 2
    private val judgeRequestCode = 3
    /**
     * Replaced as a whole by the list the analysis screen returns; validateAnswered and
     * submitAnswers read these entries.
     */
    private var selectQuestions: MutableList<KechengQuestionModel> = mutableListOf()
    private var judgeQuestions: MutableList<KechengQuestionModel> = mutableListOf()
    /**
     * Filled only by loadQuestionList during submission; the analysis screen for submitted
     * subjective answers also receives it.
     */
    private var mainQuestions: MutableList<KechengQuestionModel> = mutableListOf()
    /**
     * Server URLs of the uploaded photos, filled by uploadImages and read by submitAnswers to
     * build img_href and the subjective correctness flag.
     */
    private val uploadedUrls: MutableList<String> = mutableListOf()

    /**
     * Shows the message as a dialog title with a single confirm button, so server errors and
     * validation messages all look the same.
     */
    override fun showMessage(msg: String?) {
        AlertDialog.Builder(this)
                .setTitle(msg)
                .setPositiveButton("确定", null)
                .create()
                .show()
    }

    /**
     * Same object as the activity, kept as a Context for colour lookups and image loading inside
     * the anonymous adapters.
     */
    val context: Context = this

    /**
     * Attachment entries from the model's details, listed in the header when it is expanded.
     */
    private var itemList: MutableList<KechengMainItemModel> = mutableListOf()
    /**
     * Number of rows in the main list. loadTaskDetail raises it from its starting value of 1, and
     * getItemCount returns it.
     */
    private var rowCount = 1

    /**
     * The first call sets a vertical layout manager and creates the adapter; later calls only
     * notify the existing adapter. Rows map by position: 0 is the header, 1 is the objective
     * section when sub_total > 0 and otherwise the subjective one, and 2 is always subjective. For
     * example, sub_total "5" gives header, objective, subjective, while "0" gives header,
     * subjective.
     */
    fun refreshList(){
        val recycler = findViewCached(R.id.kecheng_rv) as RecyclerView
        if (recycler.adapter != null) {
            recycler.adapter.notifyDataSetChanged()
        } else {
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recycler.adapter = object : BaseAdapter() {
                // Returns a layout resource id per position, and bindHolder below must follow the
                // same mapping so each row is bound by the binder that matches its layout.
                override fun getViewType(position: Int): Int {
                    var layout = 0
                    when (position) {
                        0 -> layout = R.layout.item_kecheng_main_header
                        1 ->
                            if (kechentMainModel.sub_total.toInt() > 0) {
                                layout = R.layout.item_kecheng_keguan
                            } else {
                                layout = R.layout.item_kecheng_zhuguan
                            }
                        2 -> layout = R.layout.item_kecheng_zhuguan
                    }
                    return layout
                }


                override fun bindHolder(viewHolder: BaseViewHolder?, index: Int) {
                    when (index) {
                        0 -> bindHeader(viewHolder)
                        1 -> {
                            if (kechentMainModel.sub_total.toInt() > 0) {
                                bindObjectiveSection(viewHolder)
                            } else {
                                bindSubjectiveSection(viewHolder)
                            }
                        }
                        2 -> bindSubjectiveSection(viewHolder)
                    }
                }

                override fun isItemClickable(): Boolean {
                    return true
                }

                // Rows past the header exist only after loadTaskDetail has raised rowCount.
                override fun getItemCount(): Int {
                    return rowCount
                }
            }
        }
    }


    /**
     * Paths or URLs of the subjective answer photos. They are loaded from answerurl when the
     * section binds, added to from the picker, and capped at 9 by the picker's MAX_COUNT and by
     * the grid count.
     */
    private var selectedImages: MutableList<String> = mutableListOf()

    /**
     * Binds the subjective row: count text, error line, the click target that opens the right
     * screen, and a three-column photo grid.
     */
    fun bindSubjectiveSection(viewHolder: BaseViewHolder?) {
        //主观题面板
        val zhuguanMainLayout = viewHolder?.findView<RelativeLayout>(R.id.item_zhuguan_main_lt)
        val countTextView = viewHolder?.findView<TextView>(R.id.item_zhuguan_count_tv)
        val zhuguanErrorTextView = viewHolder?.findView<TextView>(R.id.item_zhuguan_error_number)//错题
        val zhuguanErrorLayout = viewHolder?.findView<LinearLayout>(R.id.item_zhuguan_error_lt)
        val iconRight = viewHolder?.findView<IconTextView>(R.id.item_zhuguan_icon_iright)

        // When subjective questions exist, the all-correct message appears only at status 2
        // (graded) with no subjective errors; otherwise the error numbers are listed. With no
        // subjective questions, the count, arrow and error line are all hidden.
        if (kechentMainModel.main_total.toInt() > 0) {
            //主观题
            if (kechentMainModel.subjective_errorno.isNullOrEmpty()) {
                if (status == 2) {
                    zhuguanErrorLayout?.visibility = View.VISIBLE
                    iconRight?.visibility = View.GONE
                    zhuguanErrorLayout?.isClickable = false
                    zhuguanErrorTextView?.text = "全部正确，继续保持！"
                    zhuguanErrorTextView?.setTextColor(ContextCompat.getColor(context, R.color._51D76A))
                } else {
                    zhuguanErrorLayout?.visibility = View.GONE
                }
            } else {
                if (kechentMainModel.subjective_errorno!!.isNotEmpty()) {
                    zhuguanErrorLayout?.visibility = View.VISIBLE
                    zhuguanErrorLayout?.isClickable = false
                    zhuguanErrorTextView?.text = "错题：${kechentMainModel.subjective_errorno}"
                }
            }
        } else {
            iconRight?.visibility = View.GONE
            countTextView?.visibility = View.GONE
            zhuguanErrorLayout?.visibility = View.GONE
        }

        // Clicks do nothing when there are no subjective questions. After submission (status 1 or
        // 2) it opens the analysis screen with select_type "3"; before submission it opens the
        // subjective answer screen.
        zhuguanMainLayout?.setOnClickListener {
            if (kechentMainModel.main_total.toInt() > 0) {
                //主观题
                when (status) {
                //已提交
                    1, 2 -> {
                        IntentImpl.startAcivity(this, KeChengObjectAnalyActivity::class.java,
                                "publish_id" to publishId,
                                "select_type" to "3",
                                "status" to status,
                                "operatorstatus" to operatorStatus,
                                "list" to mainQuestions)
                    }
                    else -> {
                        IntentImpl.startAcivity(this, KechengZhuguanActivity::class.java, "publish_id" to publishId)
                    }
                }
            }
        }

        countTextView?.text = "共${kechentMainModel.main_total}题"

        // answerurl is a comma-separated list. Each bind replaces selectedImages with it, so
        // "a.jpg,b.jpg" gives two entries.
        if (!kechentMainModel.answerurl.isNullOrEmpty()) {
            selectedImages = kechentMainModel.answerurl.split(",").toMutableList()
        }

        picRecyclerView = viewHolder?.findView<RecyclerView>(R.id.item_zhuguan_pic_rv)
        picRecyclerView?.getLayoutManager()?.setAutoMeasureEnabled(true)
        picRecyclerView?.setHasFixedSize(true)
        picRecyclerView?.layoutManager = GridLayoutManager(this, 3)
        // Photo grid adapter. It is editable only while the task is in progress and unanswered
        // (operatorStatus 1, status 0).
        picRecyclerView?.adapter = object : BaseAdapter() {
            override fun getViewType(position: Int): Int {
                var layoutId = R.layout.item_publish_imgs
                // In editable mode, any position past the last photo gets the add-button layout.
                if (operatorStatus == 1 && status == 0) {
                    if (position >= selectedImages.size) {
                        layoutId = R.layout.item_publish_imgs_add
                    }
                }
                return layoutId
            }

            // Tapping a cell opens the full-screen pager over all selected photos; with none
            // selected it does nothing.
            override fun onItemClick(view: View?, position: Int) {
                super.onItemClick(view, position)
                if (!getSelectedImages().isEmpty()) {
                    openPhotoPager(position, getSelectedImages())
                }
            }

            override fun bindHolder(holder: BaseViewHolder?, position: Int) {
                if (operatorStatus == 1 && status == 0) {
                    if (position < selectedImages.size) {
                        var img = holder?.findView<ImageView>(R.id.item_jiaxiao_publish_img_bg)
                        var deleteBtn = holder?.findView<ImageView>(R.id.item_jiaxiao_publish_img_delete);
                        CommonUtils.loadCourseImage(context, selectedImages.get(position), img)

                        // Removes the photo at the position captured when this cell was bound,
                        // then redraws the whole grid.
                        deleteBtn?.setOnClickListener {
                            //处理删除图片事件
                            selectedImages?.removeAt(position)
                            notifyDataSetChanged()
                        }
                    } else {
                        //点击显示添加图片view
                        var addImg = holder?.findView<ImageView>(R.id.item_jiaxiao_publish_img_add)
                        addImg?.setOnClickListener {
                            openPhotoPicker()
                        }
                    }
                } else {
                    var img = holder?.findView<ImageView>(R.id.item_jiaxiao_publish_img_bg)
                    var deleteBtn = holder?.findView<ImageView>(R.id.item_jiaxiao_publish_img_delete);
                    deleteBtn?.visibility = View.GONE
                    // In read-only mode with no photos, the single placeholder cell is left
                    // without an image.
                    if (selectedImages!!.size > 0) {
                        CommonUtils.loadCourseImage(context, selectedImages.get(position), img)
                    }
                }
            }

            override fun isItemClickable(): Boolean {
                return true
            }

            // Worked counts: read-only with 0 photos gives 1 placeholder cell; editable with 4
            // photos gives 5 (one add cell); editable with 9 gives 9 and no add cell.
            override fun getItemCount(): Int {
                //没有图片时也显示一项
                var result = if (selectedImages!!.size == 0) 1 else selectedImages!!.size
                //如果是未作答，则显示添加图片view
                if (operatorStatus == 1 && status == 0) {
                    result = if (selectedImages!!.size == 9) selectedImages.size else selectedImages!!.size + 1
                }
                return result
            }
        }

    }

    /**
     * Setting a listener makes the view clickable, so clicks on the objective panel's container
     * are consumed and do nothing.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }

    /**
     * Looks up views by id once and stores them in viewCache, which is created on first use.
     * loadTaskDetail clears the cache before each fetch.
     */
    fun findViewCached(index: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        if (viewCache!![index] == null) {
            viewCache!![index] = findViewById(index)
        }
        return viewCache!![index]
    }

    private var viewCache: MutableMap<Int, View>? = null

    /**
     * Returns the live list rather than a copy, so the pager sees removals made by the delete
     * button.
     */
    fun getSelectedImages(): MutableList<String> {
        return selectedImages
    }

    /**
     * Binds the objective row: type headings, total count, error line, and the choice and
     * judgement panels that launch the analysis screen for a result.
     */
    fun bindObjectiveSection(viewHolder: BaseViewHolder?) {
        //客观题面板
        var issueMainLayout = viewHolder?.findView<LinearLayout>(R.id.item_keguan_main_lt)

        issueMainLayout?.setOnClickListener(NoOpClickListener)

        var issueTypeTextView = viewHolder?.findView<TextView>(R.id.item_keguan_type_tv)

        //选择
        var issueXuanZeTextView = viewHolder?.findView<TextView>(R.id.xuanzeti_type_tv)
        //判断题
        var issueJudgeTextView = viewHolder?.findView<TextView>(R.id.panduanti_type_tv)
        // Headings depend on which counts are nonzero. For example, choice 3 and judgement 0 makes
        // choice section one; both nonzero numbers choice one and judgement two. If both are zero,
        // the texts are left as they are.
        if (kechentMainModel.sub_jug_total.toInt() > 0 && kechentMainModel.sub_sel_total.toInt() == 0) {
            issueTypeTextView?.text = "(判断题)"
            issueJudgeTextView?.text = "一、判断题"
        } else if (kechentMainModel.sub_sel_total.toInt() > 0 && kechentMainModel.sub_jug_total.toInt() == 0) {
            issueTypeTextView?.text = "(选择题)"
            issueXuanZeTextView?.text = "一、选择题"
        } else if (kechentMainModel.sub_jug_total.toInt() > 0 && kechentMainModel.sub_sel_total.toInt() > 0) {
            issueTypeTextView?.text = "(选择题、判断题)"
            issueXuanZeTextView?.text = "一、选择题"
            issueJudgeTextView?.text = "二、判断题"
        }

        //总题数
        var countTextView = viewHolder?.findView<TextView>(R.id.item_keguan_count_tv)
        countTextView?.text = "共${kechentMainModel.sub_total}题"
        //错题总数
        var errorTextView = viewHolder?.findView<TextView>(R.id.item_keguan_error_number)
        //整个错题面板 已提交
        var erroLayout = viewHolder?.findView<LinearLayout>(R.id.item_keguan_error_lt)
        var iconOne = viewHolder?.findView<IconTextView>(R.id.icon_one)
        // Unlike the subjective section, the all-correct message appears at either status 1 or
        // status 2, because objective answers are scored on submission.
        if (kechentMainModel.errorno.isNullOrEmpty()) {
            //状态1教师未批阅或2教师已批阅
            if (status == 1 || status == 2) {
                erroLayout?.visibility = View.VISIBLE
                iconOne?.visibility = View.GONE
                erroLayout?.isClickable = false
                errorTextView?.text = "全部正确，继续保持！"
                errorTextView?.setTextColor(ContextCompat.getColor(context, R.color._51D76A))
            } else {
                erroLayout?.visibility = View.GONE
            }
        } else {
            if (kechentMainModel.errorno!!.isNotEmpty()) {
                erroLayout?.visibility = View.VISIBLE
                erroLayout?.isClickable = false
                errorTextView?.text = "错题：${kechentMainModel.errorno}"
            }
        }

        //选择题面板
        var xuanzeMainLayout = viewHolder?.findView<LinearLayout>(R.id.item_keguan_xuanze_lt)
        //判断题面板
        var panduanMainLayout = viewHolder?.findView<LinearLayout>(R.id.item_keguan_panduan_lt)

        //选择题题数
        var xuanzeCountTextView = viewHolder?.findView<TextView>(R.id.item_keguan_xuanze_count_tv)
        var panduanCountTextView = viewHolder?.findView<TextView>(R.id.item_keguan_panduan_count_tv)

        // Passes the current selectQuestions to the analysis screen with select_type "1". The list
        // it returns, keyed by selectRequestCode, replaces selectQuestions in onActivityResult.
        if (kechentMainModel.sub_sel_total.toInt() > 0) {
            xuanzeMainLayout?.visibility = View.VISIBLE
            xuanzeCountTextView?.text = "共${kechentMainModel.sub_sel_total}题"
            xuanzeMainLayout?.setOnClickListener {
                //选择题
                IntentImpl.startActivityForResult(this, KeChengObjectAnalyActivity::class.java,
                        getSelectRequestCode(),
                        "publish_id" to publishId,
                        "select_type" to "1",
                        "status" to status,
                        "operatorstatus" to operatorStatus,
                        "list" to selectQuestions)
            }
        } else {
            xuanzeMainLayout?.visibility = View.GONE
        }

        // Same flow for judgement questions with select_type "2" and judgeRequestCode.
        if (kechentMainModel.sub_jug_total.toInt() > 0) {
            panduanMainLayout?.visibility = View.VISIBLE
            panduanCountTextView?.text = "共${kechentMainModel.sub_jug_total}题"
            panduanMainLayout?.setOnClickListener {
                //判断题
                IntentImpl.startActivityForResult(this, KeChengObjectAnalyActivity::class.java,
                        getJudgeRequestCode(),
                        "publish_id" to publishId,
                        "select_type" to "2",
                        "status" to status,
                        "operatorstatus" to operatorStatus,
                        "list" to judgeQuestions)
            }
        } else {
            panduanMainLayout?.visibility = View.GONE
        }

    }


    /**
     * Orders numeric strings by their integer value, so "10" sorts after "9". An empty or
     * non-numeric entry makes toInt throw.
     */
    private object NumericStringComparator : Comparator<String> {
        override fun compare(s1: String, s2: String): Int {
            return compareNumeric(s1, s2)
        }

        fun compareNumeric(n1: String, n2: String): Int {
            var ni1: Int = n1.toInt()
            var ni2: Int = n2.toInt()
            return if (ni1 > ni2) 1 else if (ni1 == ni2) 0 else -1
        }
    }

    /**
     * Returns "" for null or empty input; otherwise it splits on commas, sorts numerically and
     * rejoins with CommonUtils.join. For example, "10,2,7" becomes "2,7,10".
     */
    private fun sortNumbers(src: String?): String {
        if (src == null || src.isEmpty()) {
            return ""
        }
        var list = src.split(",")
        Collections.sort(list, NumericStringComparator)
        return CommonUtils.join(list, ",")
    }

    /**
     * For each objective type the task has, its list must be non-empty and every studentanswer
     * non-empty. The lists fill only after returning from the analysis screens, so a section the
     * student never opened fails here.
     */
    private fun validateAnswered(): Boolean {
        if (kechentMainModel.sub_sel_total.toInt() > 0) {
            if (selectQuestions.isEmpty()) {
                showMessage("选择题还未答完，不能提交。")
                return false
            } else {
                selectQuestions.forEach {
                    if (it.studentanswer.isNullOrEmpty()) {
                        showMessage("选择题还未答完，不能提交。")
                        return false
                    }
                }
            }
        }
        if (kechentMainModel.sub_jug_total.toInt() > 0) {
            if (judgeQuestions.isEmpty()) {
                showMessage("判断题还未答完，不能提交。")
                return false
            } else {
                judgeQuestions.forEach {
                    if (it.studentanswer.isNullOrEmpty()) {
                        showMessage("判断题还未答完，不能提交。")
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Chooses the submission path. With subjective questions: photos lead to an upload; with no
     * photos, a dialog warns that the subjective part will be counted wrong and then fetches the
     * subjective question list directly. Without subjective questions: no photos lead to a plain
     * confirmation and submitAnswers; photos still lead to an upload.
     */
    private fun validateAndSubmit() {
        if (validateAnswered()) {
            //存在主观题
            if (kechentMainModel.main_total.toInt() > 0) {
                //如果选择了主观题图片则先上传图片，然后提交答案，否则提交选择题、判断题答案
                if (!selectedImages.isEmpty()) {
                    showLoading("", "提交中...")
                    uploadImages()
                } else {
                    AlertDialog.Builder(this)
                            .setMessage("主观题还未作答，若不上传图片则默认为主观题全错。")
                            .setPositiveButton("仍旧提交", DialogInterface.OnClickListener { dialog, which ->
                                showLoading("", "提交中...")
                                loadQuestionList()
                            })
                            .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which ->
                                hideLoading()
                            })
                            .create().show()
                }
            } else {
                //主观题不存在
                if (selectedImages.isEmpty()) {
                    AlertDialog.Builder(this)
                            .setMessage("确认提交吗？")
                            .setPositiveButton("仍旧提交", DialogInterface.OnClickListener { dialog, which ->
                                showLoading("", "提交中...")
                                submitAnswers()
                            })
                            .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which ->
                                hideLoading()
                            })
                            .create().show()
                } else {
                    showLoading("", "提交中...")
                    uploadImages()
                }
            }
        }
    }

    /**
     * Opens the photo viewer at the tapped index.
     */
    fun openPhotoPager(position: Int, datas: MutableList<String>) {
        IntentImpl.startAcivity(this, PhotoPagerActivity::class.java, "lists" to datas,
                "list_position" to position)
    }

    /**
     * Compresses and uploads each selected photo on the io scheduler and handles results on the
     * main thread. flatMap merges the uploads, so URLs are added in the order uploads finish, not
     * in selection order. Any failure clears the collected URLs and stops the chain; completion
     * continues to loadQuestionList or submitAnswers.
     */
    private fun uploadImages() {
        uploadedUrls.clear()
        Observable.fromIterable(selectedImages)
                .flatMap { path ->
                    Observable.create<String> { em ->
                        ImageCompressor.compressImage(this, path, UploadEmitterCallback(em))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    // A single failed upload ends the whole merged stream, so the student must
                    // submit again.
                    override fun onError(e: Throwable) {
                        _toast("图片上传失败")
                        uploadedUrls.clear()
                        hideLoading()
                    }

                    override fun onComplete() {
                        if (kechentMainModel.main_total.toInt() > 0) {
                            loadQuestionList()
                        } else {
                            submitAnswers()
                        }
                    }

                    override fun onNext(url: String) {
                        uploadedUrls.add(url)
                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }

    /**
     * Handles RESULT_OK only. Picked photos are appended to selectedImages and the grid is
     * refreshed; the question screens return a "timuList" extra that replaces the matching list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> if (requestCode == photoRequestCode) {
                // 获取返回的图片列表
                val paths: List<String>? = data?.getStringArrayListExtra("SELECTED_PHOTOS")
                paths?.forEach {
                    selectedImages.add(it)
                }
                picRecyclerView?.adapter?.notifyDataSetChanged()
            } else if (requestCode == selectRequestCode) {
                selectQuestions = data?.getSerializableExtra("timuList") as MutableList<KechengQuestionModel>
            } else if (requestCode == judgeRequestCode) {
                judgeQuestions = data?.getSerializableExtra("timuList") as MutableList<KechengQuestionModel>
            }
        }
    }

    /**
     * Connects the compressor to the upload. When compression finishes, the compressed file is
     * uploaded with the token header, and on success its URL is emitted before the inner
     * observable completes. An error is passed to the emitter as an exception carrying the server
     * message.
     */
    private class UploadEmitterCallback(private val emitter: ObservableEmitter<String>): ImageCompressor.ResultCallback {
        override fun onResult(path: String) {
            OkHttpTask.upload().url(ServerConfig.FILE_HOST)
                    .file(path)
                    .header("token", CommonString.token)
                    .build()
                    .queue(object : NormalCallBack<BaseModel<UploadFileModel>>() {
                        override fun success(model: BaseModel<UploadFileModel>, what: Int?) {
                            _d( "upload success " + model.data.url)
                            emitter.onNext(model.data.url)
                            emitter.onComplete()
                        }

                        override fun error(call: Call?, msg: String?, what: Int?) {
                            _d("upload error")
                            emitter.onError(java.lang.Exception(msg))
                        }

                    })
        }
    }

    /**
     * Fetches the task for publishId and operatorStatus. On success it stores the model, its
     * attachments and both status codes, updates the commit button, raises rowCount and calls
     * refreshList.
     */
    fun loadTaskDetail() {
        viewCache?.clear()
        OkHttpTask.get().url("http://onlineapi.school.example/stutask/gettaskdetail").param("publish_id", publishId)
                .param("status", operatorStatus.toString()).build().queue(object : NormalCallBack<BaseModel<KechengMainModel>>() {
            override fun success(model: BaseModel<KechengMainModel>, what: Int?) {
                kechentMainModel = model.data
                itemList = kechentMainModel.details
                operatorStatus = model.data.operatorstatus.toInt()
                status = if (!model.data.status.isNullOrEmpty()) model.data.status.toInt() else 0

                // Button states: not started or ended gives a grey, disabled button; in progress
                // and unanswered gives the active selector with the submit text; awaiting grading
                // is grey and hidden for guided study (type 3); graded is hidden.
                when (operatorStatus) {
                //未开始
                    0 -> {
                        findViewCached(R.id.commit_tv)?.setBackgroundResource(R.color._cccccc)
                        (findViewCached(R.id.commit_tv) as Button).text = "本次${statusStr}还未开始，不支持提交"
                        findViewCached(R.id.commit_tv)?.isClickable = false
                    }
                //进行中
                    1 -> {
                        when (status) {
                        //未作答
                            0 -> {
                                findViewCached(R.id.commit_tv)?.setBackgroundResource(R.drawable.commit_btn_slector)
                                (findViewCached(R.id.commit_tv) as Button).text = "提交${statusStr}"
                                findViewCached(R.id.commit_tv)?.isClickable = true
                            }
                        //教师未批阅
                            1 -> {
                                findViewCached(R.id.commit_tv)?.setBackgroundResource(R.color._cccccc)
                                (findViewCached(R.id.commit_tv) as Button).text = "已提交答案，等待老师批阅"
                                findViewCached(R.id.commit_tv)?.isClickable = false
                                //导学+已提交答案+老师未批阅，不显示底部按钮
                                if (type == 3) {
                                    findViewCached(R.id.commit_tv)?.visibility = View.GONE
                                }
                            }
                            2 -> {
                                findViewCached(R.id.commit_tv)?.setBackgroundResource(R.color._cccccc)
                                (findViewCached(R.id.commit_tv) as Button).text = "已提交答案，老师已批阅"
                                findViewCached(R.id.commit_tv)?.isClickable = false
                                //均已批阅，不显示底部按钮
                                findViewCached(R.id.commit_tv)?.visibility = View.GONE
                            }
                        }
                    }
                //已结束
                    2 -> {
                        findViewCached(R.id.commit_tv)?.setBackgroundResource(R.color._cccccc)
                        (findViewCached(R.id.commit_tv) as Button).text = "本次${statusStr}已结束，不支持提交"
                        findViewCached(R.id.commit_tv)?.isClickable = false
                    }
                }

                // For example, operatorStatus 1 with sub_total "4" adds 2, giving header,
                // objective and subjective rows. Status 0 keeps only the header, and an unknown
                // status sets the count to 0.
                when (operatorStatus) {
                    0 -> rowCount = 1                 //如果还未开始 则显示1条
                    1 -> {
                        if (kechentMainModel.sub_total.toInt() > 0) {
                            //进行中需要判断 选择题判断题是否存在
                            rowCount++
                        }
                        rowCount++
                        Logger.info("count = ${rowCount}")
                    }
                    2 -> {
                        if (kechentMainModel.sub_total.toInt() > 0) {
                            //判断选择题判断题是否存在
                            rowCount++
                        }
                        rowCount++
                    }
                    else -> {
                        rowCount = 0
                    }
                }

                refreshList()
            }

            // Hides the loading indicator in the callback's after hook, separate from the success
            // and error branches.
            override fun after(what: Int?) {
                hideLoading()
            }

            override fun error(call: Call?, msg: String?, what: Int?) {
                showMessage(msg)
            }
        })
    }

    /**
     * Fetches the subjective questions (select_type "3") so that submitAnswers can include their
     * ids, then submits. On failure it shows a toast and stops the loading indicator.
     */
    fun loadQuestionList() {
        OkHttpTask.get().url("http://onlineapi.school.example/stutask/going/getquestionlist").param("publish_id", publishId)
                .param("select_type", "3").build().queue(object : NormalCallBack<BaseModel<List<KechengQuestionModel>>>() {
            override fun success(model: BaseModel<List<KechengQuestionModel>>, what: Int?) {
                mainQuestions.clear()
                mainQuestions.addAll(model.data)
                submitAnswers()
            }

            override fun error(call: Call?, msg: String?, what: Int?) {
                _toast("提交答案失败")
                hideLoading()
            }
        })
    }

    /**
     * Posts the whole answer set and closes the screen on success. img_href is the uploaded URLs
     * joined by commas, with the trailing comma removed: ["u1","u2"] becomes "u1,u2", and no URLs
     * becomes "". error_no is the sorted list of sort numbers of objective answers whose
     * rightorwrong is "0".
     */
    fun submitAnswers() {
        //提交答案
        var imgUrls = StringBuffer()//多个URL用,隔开
        if (uploadedUrls.size == 0) {
            imgUrls.append(",")
        } else {
            uploadedUrls.forEach {
                imgUrls.append(it).append(",")
            }
        }

        // One object per question. Choice and judgement entries carry the student's answer and its
        // correctness.
        var answerJsonArray = JSONArray()//Jsonarray中是由Jsonobject组成
        var errorNoString = StringBuffer()//多个错题用,隔开
        selectQuestions.forEach {
            var answer_item = JSONObject()
            answer_item.put("Publish_Details_ID", it.publish_details_id)
            answer_item.put("StudentAnswer", it.studentanswer)

            answer_item.put("RightOrWrong", it.rightorwrong)
            answer_item.put("Sort", it.sort)
            answer_item.put("Exercise_Type", it.exercise_type)
            answerJsonArray.put(answer_item)
            if (it.rightorwrong == "0") {
                errorNoString.append(it.sort).append(",")
            }
        }

        judgeQuestions.forEach {
            var answer_item = JSONObject()
            answer_item.put("Publish_Details_ID", it.publish_details_id)
            answer_item.put("StudentAnswer", it.studentanswer)
            answer_item.put("RightOrWrong", it.rightorwrong)
            answer_item.put("Sort", it.sort)
            answer_item.put("Exercise_Type", it.exercise_type)
            answerJsonArray.put(answer_item)
            if (it.rightorwrong == "0") {
                errorNoString.append(it.sort).append(",")
            }
        }
        // Subjective entries have an empty answer. They are marked wrong ("0") when no photo was
        // uploaded and left blank for the teacher when photos were uploaded.
        mainQuestions.forEach {
            var answer_item = JSONObject()
            answer_item.put("Publish_Details_ID", it.publish_details_id)
            answer_item.put("StudentAnswer", "")
            if (uploadedUrls.size == 0) {
                answer_item.put("RightOrWrong", "0")
            } else {
                answer_item.put("RightOrWrong", "")
            }
            answer_item.put("Sort", it.sort)
            answer_item.put("Exercise_Type", it.exercise_type)
            answerJsonArray.put(answer_item)
        }

        // The lone comma lets the trailing-character cut below produce "" instead of failing on an
        // empty buffer.
        if (errorNoString.isEmpty()) {
            errorNoString.append(",")
        }

        _d(answerJsonArray.toString(), "post data")
        Logger.info("error_num = ${sortNumbers(errorNoString.substring(0, errorNoString.length - 1).toString())}")
        OkHttpTask.post().url("http://onlineapi.school.example/stutask/stuanswersave")
                .param("publish_id", publishId)
                .param("img_href", imgUrls.substring(0, imgUrls.length - 1).toString())
                .param("answer_list", answerJsonArray.toString())
                .param("error_no", sortNumbers(errorNoString.substring(0, errorNoString.length - 1).toString()))
                .param("subjective_error_no", "")
                .build().queue(object : NormalCallBack<Any>() {
            override fun success(model: Any, what: Int?) {
                hideLoading()
                finish()
            }

            override fun error(call: Call?, msg: String?, what: Int?) {
                _toast("提交答案失败")
                hideLoading()
            }
        })
    }

    /**
     * Binds the header: teacher avatar and name, publish date, title, status badge, date range,
     * guided-study content, an expandable attachment list, the teacher's answer link and the
     * score.
     */
    fun bindHeader(viewHolder: BaseViewHolder?) {
        //加载头像
        var headImageView = viewHolder?.findView<ImageView>(R.id.item_head_avatar_iv)
        CommonUtils.loadAvatar(context, kechentMainModel.teacher_name, "error", headImageView, kechentMainModel.teacher_photo, 16)
        //老师名称
        var headNameTextView = viewHolder?.findView<TextView>(R.id.item_head_name_tv)
        headNameTextView?.text = kechentMainModel.teacher_name
        //时间
        var headTimeTextView = viewHolder?.findView<TextView>(R.id.item_head_time_tv)
        headTimeTextView?.text = kechentMainModel.publishdate
        //标题
        var headTitleTextView = viewHolder?.findView<TextView>(R.id.item_head_title_tv)
        // Guided study (type 3) shows the model title here and moves the description into the
        // content text below; other types show the description as the title.
        if (type != 3) {
            headTitleTextView?.text = kechentMainModel.description
        } else {
            headTitleTextView?.text = kechentMainModel.title
        }

        var headStatusTextView = viewHolder?.findView<RoundFillTextView>(R.id.item_head_status_tv)//状态
        headStatusTextView?.visibility = View.VISIBLE
        // Shows a grey "not started" badge for 0 and an orange "in progress" badge for 1, and
        // hides the badge for 2.
        when (operatorStatus) {
            0 -> {
                //未开执行时间
                headStatusTextView?.setData("未开始", R.color._f1f1f1, 5, 14, R.color._4a4a4a)
            }
            1 -> {
                ////执行中
                headStatusTextView?.setData("进行中", R.color._feeace, 5, 14, R.color._fd9527)
            }
            2 -> {
                //执行时间已结束
                headStatusTextView?.visibility = View.GONE
            }
        }
        //起止时间
        var headTimeDistanceTextView = viewHolder?.findView<TextView>(R.id.item_head_qixian_tv)
        headTimeDistanceTextView?.text = "${kechentMainModel.starttime}~${kechentMainModel.endtime}"
        //内容只在导学中显示
        var headContentTextView = viewHolder?.findView<TextView>(R.id.item_head_content_tv)
        if (type == 3) {
            headContentTextView?.visibility = View.VISIBLE
            headContentTextView?.text = kechentMainModel.description
        } else {
            headContentTextView?.visibility = View.GONE
        }

        //文件
        var headFileRecyerView = viewHolder?.findView<RecyclerView>(R.id.item_head_file_rv)
        // The attachment list starts hidden and is shown only through the expand toggle.
        headFileRecyerView?.visibility = View.GONE

        // Captures the current itemList reference so the adapter keeps reading the list this bind
        // was made from.
        var itemlist = itemList
        headFileRecyerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        headFileRecyerView?.adapter = object : BaseAdapter() {
            override fun isItemClickable(): Boolean {
                return true
            }

            override fun getItemCount(): Int {
                return itemlist.size
            }

            override fun getViewType(position: Int): Int {
                return R.layout.item_file
            }

            override fun bindHolder(viewHolder: BaseViewHolder?, position: Int) {
                var fileType = itemlist[position].file_type
                var fileImageView = viewHolder?.findView<ImageView>(R.id.item_file_type_iv)//文件图表
                var fileNameTextView = viewHolder?.findView<TextView>(R.id.item_file_name_tv)
                var fileSizeTextView = viewHolder?.findView<TextView>(R.id.item_file_size_tv)
                CommonUtils.setFileIcon(fileType, fileImageView)
                fileNameTextView?.text = itemlist[position].dtitle
                fileSizeTextView?.text = itemlist[position].file_size
            }

            override fun onItemClick(view: View?, position: Int) {
                // Builds a preview page address from the attachment's publish_details_id and opens
                // it in the web view screen under the attachment's title.
                var previewUrl = String.format("http://onlineapi.school.example/html_data/app/preview.jsp?resourceId=%1\$s", itemlist[position].publish_details_id)
                IntentImpl.startAcivity(this@KeChengMainActivity, WebViewActivity::class.java,
                        WebViewActivity.createInstance().WEBVIEW_TITLE to itemlist[position].dtitle,
                        WebViewActivity.createInstance().WEBVIEW_URL to previewUrl
                )
            }
        }

        //展开详情
        var expandLayout = viewHolder?.findView<RelativeLayout>(R.id.item_head_expand_lt)
        var expandIcon = viewHolder?.findView<IconTextView>(R.id.item_kecheng_head_expand_icon)
        var expandText = viewHolder?.findView<TextView>(R.id.item_kecheng_head_expand_tv)
        // The toggle is shown only when there are attachments. Each click flips visibility, icon
        // and label, then inverts the expanded flag.
        if (itemList.isEmpty()) {
            expandLayout?.visibility = View.GONE
        } else {
            expandLayout?.visibility = View.VISIBLE
            expandLayout?.setOnClickListener {
                if (isExpanded()) {
                    headFileRecyerView?.visibility = View.GONE
                    expandIcon?.text = resources.getString(R.string.icon_indicator_down)
                    expandText?.text = "展开详情"
                } else {
                    headFileRecyerView?.visibility = View.VISIBLE
                    expandIcon?.text = resources.getString(R.string.icon_indicator_up)
                    expandText?.text = "收起详情"
                }
                setExpanded(!isExpanded())
            }
        }

        //查看答案
        var answerPicLayout = viewHolder?.findView<LinearLayout>(R.id.item_teacher_answer_lt)
        var answerPicTextView = viewHolder?.findView<TextView>(R.id.item_answer_pic_tv)
        // The teacher's answer link appears only after submission (status 1 or 2) and only if a
        // teacherurl exists.
        if (status == 1 || status == 2) {
            //有老师答案时才显示
            if (!kechentMainModel.teacherurl.isNullOrEmpty()) {
                answerPicLayout?.visibility = View.VISIBLE
                answerPicTextView?.text = statusStr + "答案"
                answerPicLayout?.setOnClickListener {
                    IntentImpl.startAcivity(this, AnswerPicActivity::class.java,
                            "answer_url" to kechentMainModel.teacherurl,
                            "type" to statusStr + "答案"
                    )
                }
            } else {
                answerPicLayout?.visibility = View.GONE
            }
        } else {
            answerPicLayout?.visibility = View.GONE
        }

        //得分 只在作业显示
        if (type == 1) {
            var scoreLayout = viewHolder?.findView<LinearLayout>(R.id.item_score_lt)
            var scoreTextView = viewHolder?.findView<TextView>(R.id.item_score_tv)
            if (!kechentMainModel.student_score.isNullOrEmpty()) {
                scoreLayout?.visibility = View.VISIBLE
                scoreTextView?.text = "得分：${kechentMainModel.student_score}"
            } else {
                scoreLayout?.visibility = View.GONE
            }
        }
    }


    /**
     * Asks for confirmation before leaving only while the task is in progress and unanswered,
     * where leaving would lose the picked answers.
     */
    override fun onBackPressed() {
        if (operatorStatus == 1 && status == 0) {
            android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("确认退出吗？")
                    .setPositiveButton("确认") { dialog, which ->
                        dialog.dismiss()
                        callSuperOnBackPressed()
                    }
                    .setNegativeButton("取消", DismissDialogListener)
                    .create().show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Stateless listener that only dismisses the dialog, used for the cancel button.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Limits the picker to the remaining slots: with 4 photos selected, MAX_COUNT is 5.
     */
    fun openPhotoPicker() {
        IntentImpl.startActivityForResult(this,
                PhotoPickerActivity::class.java,
                photoRequestCode,
                "MAX_COUNT" to 9 - selectedImages.size
        )
    }

    /**
     * Lets the dialog's lambda reach the superclass back handling, which would otherwise go
     * through the override again.
     */
    private fun callSuperOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * The content view must be set before findViewCached looks up the commit button.
     * loadTaskDetail runs last because its callback reads publishId, type and statusStr. A missing
     * or empty "status" extra gives operatorStatus 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kecheng_main)
        setClickListeners(findViewCached(R.id.commit_tv))
        publishId = intent.getStringExtra("publish_id")
        operatorStatus = if (TextUtils.isEmpty(intent.getStringExtra("status"))) {
            0
        } else intent.getStringExtra("status").toInt()
        //课程任务类型 1作业、2练习、3导学
        type = intent.getIntExtra("type", 0)
        title = intent.getStringExtra("title")
        setToolbarTitle(title)

        when (type) {
            1 -> statusStr = "作业"
            2 -> statusStr = "练习"
            3 -> statusStr = "导学"
        }

        loadTaskDetail()
    }

    /**
     * Ignores the commit button until the task model has loaded.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.commit_tv -> if (::kechentMainModel.isInitialized) validateAndSubmit()
        }
    }

    /**
     * Marks each non-null view clickable and routes its clicks to onClick.
     */
    private fun setClickListeners(vararg view: View?) {
        view.forEach {
            it?.isClickable = true
            it?.setOnClickListener(this)
        }
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    /**
     * Request codes are exposed through getters so the click lambdas in bindObjectiveSection can
     * pass them to startActivityForResult.
     */
    fun getSelectRequestCode(): Int {
        return selectRequestCode
    }

    fun getJudgeRequestCode(): Int {
        return judgeRequestCode
    }
}
