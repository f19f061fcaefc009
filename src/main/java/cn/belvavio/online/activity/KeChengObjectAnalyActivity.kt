package cn.belvavio.online.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.KechengQuestionModel
import cn.belvavio.online.model.NormalCallBack
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.okhttptask.OkHttpTask
import okhttp3.Call

/**
 * 客观题（选择题 select_type "1"、判断题 "2"）作答与解析，已提交的主观题 "3" 只看。
 * 返回时把题目及作答（studentanswer、rightorwrong）以 "timuList" 交回 KeChengMainActivity。
 */
class KeChengObjectAnalyActivity : BaseToolBarActivity() {

    private var questions = ArrayList<KechengQuestionModel>()
    private lateinit var publishId: String
    private lateinit var selectType: String
    //未提交且进行中才能作答
    private var editable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kecheng_object_analy)
        publishId = intent.getStringExtra("publish_id")
        selectType = intent.getStringExtra("select_type")
        editable = selectType != "3" && intent.getIntExtra("operatorstatus", 0) == 1 && intent.getIntExtra("status", 0) == 0
        setToolbarTitle(when (selectType) {
            "1" -> "选择题"
            "2" -> "判断题"
            else -> "主观题"
        })
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("list") as? List<KechengQuestionModel>)?.let { questions.addAll(it) }
        val rv = findViewById<RecyclerView>(R.id.object_analy_rv)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv.adapter = object : BaseAdapter() {
            override fun getItemCount(): Int = questions.size

            override fun getViewType(position: Int): Int = R.layout.item_object_question

            override fun isItemClickable(): Boolean = false

            override fun bindHolder(holder: BaseViewHolder, position: Int) {
                bindQuestion(holder, questions[position])
            }
        }
        if (questions.isEmpty()) loadQuestions()
    }

    private fun loadQuestions() {
        OkHttpTask.get().url("http://onlineapi.school.example/stutask/going/getquestionlist")
                .param("publish_id", publishId)
                .param("select_type", selectType)
                .build()
                .queue(object : NormalCallBack<BaseModel<List<KechengQuestionModel>>>() {
                    override fun before(id: Int?) {
                        showLoading()
                    }

                    override fun success(t: BaseModel<List<KechengQuestionModel>>, id: Int?) {
                        questions.clear()
                        questions.addAll(t.data!!)
                        findViewById<RecyclerView>(R.id.object_analy_rv).adapter.notifyDataSetChanged()
                    }

                    override fun empty(id: Int?) {
                        _toast("暂无数据")
                    }

                    override fun error(call: Call?, msg: String?, id: Int?) {
                        msg?.let { _toast(it) }
                    }

                    override fun after(id: Int?) {
                        hideLoading()
                    }
                })
    }

    private fun bindQuestion(holder: BaseViewHolder, question: KechengQuestionModel) {
        holder.findView<TextView>(R.id.question_title).text = "${question.sort}. ${question.question ?: ""}"
        // 选择题用 A、B、C…作答，判断题 "1" 对、"0" 错
        val choices: List<Pair<String, String>> = when (selectType) {
            "1" -> question.options.orEmpty().mapIndexed { i, text -> ('A' + i).toString().let { it to "$it. $text" } }
            "2" -> listOf("1" to "对", "0" to "错")
            else -> emptyList()
        }
        val group = holder.findView<RadioGroup>(R.id.question_options)
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        choices.forEachIndexed { i, choice ->
            val button = RadioButton(this)
            button.id = i + 1
            button.text = choice.second
            button.isEnabled = editable
            group.addView(button)
            if (choice.first == question.studentanswer) group.check(button.id)
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            val answer = choices[checkedId - 1].first
            question.studentanswer = answer
            question.rightorwrong = if (answer == question.rightanswer) "1" else "0"
        }
        val answer = holder.findView<TextView>(R.id.question_answer)
        if (editable || question.rightanswer.isNullOrEmpty()) {
            answer.visibility = View.GONE
        } else {
            answer.visibility = View.VISIBLE
            val right = choices.firstOrNull { it.first == question.rightanswer }?.second ?: question.rightanswer
            answer.text = "正确答案：$right"
        }
    }

    override fun finish() {
        setResult(Activity.RESULT_OK, Intent().putExtra("timuList", questions))
        super.finish()
    }
}
