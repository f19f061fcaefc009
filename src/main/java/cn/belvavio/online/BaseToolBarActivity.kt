package cn.belvavio.online

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/**
 * Puts a toolbar (avatar, title, right view, right icon) above the child's layout. The
 * toolbar exists right after super.onCreate; setContentView fills the frame below it.
 */
open class BaseToolBarActivity : BaseActivity() {

    lateinit var avatarView: ImageView
    lateinit var rightIconView: TextView
    lateinit var rightView: View
    private lateinit var titleView: TextView
    private lateinit var contentFrame: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_base_toolbar)
        contentFrame = findViewById(R.id.toolbarContent)
        titleView = findViewById(R.id.toolbarTitle)
        avatarView = findViewById(R.id.avatarView)
        rightIconView = findViewById(R.id.rightIconView)
        rightView = findViewById(R.id.rightView)
        rightIconView.setOnClickListener { toggleDrawer() }
    }

    override fun setContentView(layoutResID: Int) {
        contentFrame.removeAllViews()
        layoutInflater.inflate(layoutResID, contentFrame, true)
    }

    /** Called from the toolbar's right icon; screens with a drawer open or close it here. */
    open fun toggleDrawer() {
    }

    fun setTitleText(title: String?) {
        titleView.text = title
    }

    fun setToolbarTitle(title: String?) {
        setTitleText(title)
    }

    fun setRightIcon(icon: String) {
        rightIconView.text = icon
    }

    fun findView(id: Int): View = findViewById(id)

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    open fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun setFullScreen(fullScreen: Boolean) {
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
