/*
 * Shows the feedback screen, hiding the spare button and showing cancel and submit: cancel acts
 * like the back key, and submit only shows the entered text, trimmed, as a toast.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.view.View
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import com.bravirio.android.kotlin.extract._toast
import kotlinx.android.synthetic.main.activity_yijianfankui.*

class MeYijianFankuiActivity : BaseToolBarActivity() {
    private fun setupButtons() {
        setTitleText("意见反馈")
        hiddenButton.visibility = View.GONE
        submitButton.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE

        cancelButton.textSize = 18f
        submitButton.textSize = 18f
        submitButton.text = "提交"
        cancelButton.text = "取消"

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Goes through onBackPressed so leaving matches a normal back press.
                this@MeYijianFankuiActivity.onBackPressed()
            }

        })

        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // trim drops surrounding whitespace first, so an entry of only spaces shows an
                // empty toast.
                _toast(this@MeYijianFankuiActivity, yijianFankuiEdit.text.toString().trim())
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yijianfankui)
        setupButtons()
    }
}
