/*
 * Shows the images of one answer as a three-column grid and opens a full-screen pager on tap.
 * onCreate reads a comma-separated URL string and a title from the launching intent, then splits
 * the string into imageList before building the adapter. The adapter reads imageList for its item
 * count, its bindings and its clicks. An empty URL string leaves the grid without an adapter, so
 * no cells appear.
 */
package cn.belvavio.online.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.util.CommonUtils

import com.bravirio.android.kotlin.extract.impl.IntentImpl

class AnswerPicActivity : BaseToolBarActivity() {


    val context: Context
    private lateinit var answerUrlString: String
    private lateinit var type: String
    var imageList: List<String>

    init {
        context = this
        imageList = ArrayList()
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.answer_pic_rv).layoutManager?.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.answer_pic_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.answer_pic_rv).layoutManager = GridLayoutManager(this, 3)
        // Each cell reuses the publish-image layout, and its delete icon is hidden because this
        // grid only displays images.
        findViewById<RecyclerView>(R.id.answer_pic_rv).adapter = object : BaseAdapter() {
            override fun getViewType(position: Int): Int {
                return R.layout.item_publish_imgs
            }

            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                if (!imageList.isEmpty()) {
                    // The whole list goes to the pager together with the tapped index, so paging
                    // starts at the tapped image and can reach every other one.
                    openPhotoPager(position, imageList)
                }
            }

            override fun bindHolder(viewHolder: BaseViewHolder?, position: Int) {
                val imageBg = viewHolder?.findView(R.id.item_jiaxiao_publish_img_bg) as ImageView?
                val imageDelete = viewHolder?.findView(R.id.item_jiaxiao_publish_img_delete) as ImageView?
                imageDelete?.visibility = View.GONE
                CommonUtils.loadImage(context, imageList.get(position), imageBg)
            }

            override fun isItemClickable(): Boolean {
                return true
            }

            override fun getItemCount(): Int {
                return imageList.size
            }
        }
    }

    fun openPhotoPager(position: Int, images: List<String>) {
        IntentImpl.startAcivity(this, PhotoPagerActivity::class.java, "lists" to images, "list_position" to position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_pic)
        answerUrlString = intent.getStringExtra("answer_url")
        type = intent.getStringExtra("type")
        setToolbarTitle(type)
        if (!answerUrlString.isEmpty()) {
            // For example "a.jpg,b.jpg" gives two cells. The list has to be set before
            // initRecyclerView because getItemCount reads it.
            imageList = answerUrlString.split(",").toMutableList()
            initRecyclerView()
        }
    }
}
