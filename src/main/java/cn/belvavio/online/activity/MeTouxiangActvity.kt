/*
 * Shows the current user's avatar and lets them pick one photo to replace it. The user info is
 * read from UserSession on creation, and the only registered click target opens the picker. The
 * chosen path is handed back to the calling screen as this activity's result, and the screen then
 * closes.
 */
package cn.belvavio.online.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.belvavio.online.BaseActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.UserInfoModel
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.util.loadImage
import kotlinx.android.synthetic.main.activity_touxiang.*
import me.iwf.photopicker.PhotoPicker

class MeTouxiangActvity:BaseActivity(), View.OnClickListener {


    /**
     * Loaded once in onCreate and may be null, in which case loadImage is passed a null avatar.
     */
    private var userInfo: UserInfoModel? = null

    /**
     * 注册点击事件
     */
    private fun Array<out View?>.setClickListeners() {
        // Null entries are skipped by the safe calls.
        this.forEach {
            it?.isClickable = true
            it?.setOnClickListener(this@MeTouxiangActvity)
        }
    }

    private fun openPhotoPicker() {
        //选取图片
        PhotoPicker
                .builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(true)
                .setPreviewEnabled(true)
                .start(this,PhotoPicker.REQUEST_CODE)
    }



    /**
     * A result is only produced for an OK result that carries a non-null Intent and uses one of
     * the two accepted request codes; anything else leaves this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            //图片选取完成
            if (requestCode == PhotoPicker.REQUEST_CODE || requestCode==666) {
                if (data != null) {
                    val photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS)
                    val result = Intent()
                    // Only the first selected path is returned, wrapped in a new one-element list
                    // under the same key, so the caller reads it the same way the picker delivers
                    // it.
                    result.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, arrayListOf(photos[0]))
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_touxiang)

        userInfo = UserSession.getUserInfo(this)

        arrayOf(touxiangGenghuan).setClickListeners()

        //显示头像
        loadImage(this,userInfo?.u_avator,touxiangImg)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.touxiangGenghuan -> {
                openPhotoPicker()
            }
        }

    }

}
