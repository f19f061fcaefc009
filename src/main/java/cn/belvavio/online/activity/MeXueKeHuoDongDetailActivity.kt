/*
 * Shows a list of activity posts with a header. onCreate fills in-memory sample lists, reads the
 * title and count extras into the header, then binds the outer list. Each outer row shows one
 * post: avatar, name, time and text, plus two nested lists, an image grid and a file list. Each
 * nested list is configured once per recycled row view and afterwards only refreshed. Every
 * adapter reads the shared items list, and the nested ones find their row through the index kept
 * in their view's tag.
 */
package cn.belvavio.online.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.util.CommonUtils
import cn.belvavio.online.util.GlideHelper

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.bravirio.android.kotlin.extract.impl.IntentImpl

import kotlinx.android.synthetic.main.activity_xue_ke_huo_dong_detail.*

class MeXueKeHuoDongDetailActivity : BaseToolBarActivity() {

    // Both are assigned by readIntentExtras; initHeader reads them, so it must run after that or
    // the lateinit access throws.
    private lateinit var title: String
    private lateinit var count: String

    // Backing list of the outer adapter; its indices are the values the nested lists store in
    // their tags.
    private val items = ArrayList<XueKeHuoDongDetailModel>()
    // The same files and imgs instances are passed to every sample item, so all five models share
    // one file list and one image list.
    private val files = ArrayList<FileModel>()
    private val imgs = ArrayList<String>()
    private val avatarUrl = "http://img.taopic.com/uploads/allimg/120727/201995-120HG1030762.jpg"
    // Value in dp, converted with dip2px and subtracted from each cell's width and height in
    // multi-image grids.
    private val spacing = 15
    // Pixels removed from the window width before grid widths are derived.
    private val sideMargin = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xue_ke_huo_dong_detail)

        // Sample data is loaded before the list is set up so the first layout sees five rows;
        // extras are read before the header uses them.
        loadSampleData()
        readIntentExtras()
        initHeader()
        setupDetailList()
    }

    data class XueKeHuoDongDetailModel(val avatar: String,
                                       val name: String,
                                       val time: String,
                                       val content: String,
                                       val imgLists: List<String>,
                                       val fileLists: List<FileModel>)

    data class FileModel(val name: String, val type: String)

    private fun readIntentExtras() {
        /**
         * Both extras must be present strings; a missing bundle or key throws at the !! operators.
         */
        title = intent.extras!!.getString("title")!!
        count = intent.extras!!.getString("count")!!
    }

    @SuppressLint("SetTextI18n")
    private fun initHeader() {
        setToolbarTitle("学科活动")

        xkhd_title.text = title

        // The count is shown as the raw extra text between two fixed characters, without parsing
        // it as a number.
        xkhd_count.text = "共"+count + "条"
    }

    private fun loadSampleData() {
        files.add(FileModel("2015-09-23 《背影》备课",".doc"))
        files.add(FileModel("2015-09-23 《背影》备课",".pdf"))
        files.add(FileModel("2015-09-23 《经济计划》备课",".ppt"))
        files.add(FileModel("2015-09-23 《悟空传》备课",".mp4"))
        imgs.add(avatarUrl)
        items.add(XueKeHuoDongDetailModel(avatarUrl, "杨宗纬", "2016年12月24日 9:43", "今天初雪，可是并不快乐，因为今天这集企鹅不忍心告诉大家", imgs, files))
        items.add(XueKeHuoDongDetailModel(avatarUrl, "杨宗纬", "2016年12月25日 9:43", "今天初雪，可是并不快乐，因为今天这集企鹅不忍心告诉大家", imgs, files))
        items.add(XueKeHuoDongDetailModel(avatarUrl, "杨宗纬", "2016年12月26日 9:43", "今天初雪，可是并不快乐，因为今天这集企鹅不忍心告诉大家", imgs, files))
        items.add(XueKeHuoDongDetailModel(avatarUrl, "杨宗纬", "2016年12月27日 9:43", "今天初雪，可是并不快乐，因为今天这集企鹅不忍心告诉大家", imgs, files))
        items.add(XueKeHuoDongDetailModel(avatarUrl, "杨宗纬", "2016年12月28日 9:43", "今天初雪，可是并不快乐，因为今天这集企鹅不忍心告诉大家", imgs, files))

    }

    private fun setupDetailList() {

        // On a repeated call the existing adapter is only refreshed; the anonymous adapter is
        // created just once.
        val adapter = me_xkhd_recycler.adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        } else {
            me_xkhd_recycler.config(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getViewType(position: Int): Int {
                    // One row layout for every post.
                    return R.layout.me_item_xkhd_detail
                }

                override fun isItemClickable(): Boolean {
                    return true
                }

                override fun getItemCount(): Int {
                    return items.size
                }

                override fun bindHolder(holder: BaseViewHolder, position: Int) {
                    val xkhd_img = holder.findView(R.id.xkhd_img) as ImageView
                    val xkhd_name = holder.findView(R.id.xkhd_name) as TextView
                    val xkhd_time = holder.findView(R.id.xkhd_time) as TextView
                    val xkhd_delete = holder.findView(R.id.xkhd_delete) as TextView
                    val xkhd_content = holder.findView(R.id.xkhd_content) as TextView
                    val xkhd_img_recycler = holder.findView(R.id.xkhd_img_recycler) as MultiRecyclerView
                    val xkhd_file_recycler = holder.findView(R.id.xkhd_file_recycler) as MultiRecyclerView

                    CommonUtils.loadAvatar(this@MeXueKeHuoDongDetailActivity,
                            this@MeXueKeHuoDongDetailActivity.items[position].name,
                            "error",
                            xkhd_img,
                            this@MeXueKeHuoDongDetailActivity.items[position].avatar,
                            20)

                    xkhd_name.text = this@MeXueKeHuoDongDetailActivity.items[position].name
                    xkhd_time.text = this@MeXueKeHuoDongDetailActivity.items[position].time
                    xkhd_content.text = this@MeXueKeHuoDongDetailActivity.items[position].content

                    // Each list is hidden when empty and shown again otherwise, since a recycled
                    // row may have been hidden for another item.
                    if (this@MeXueKeHuoDongDetailActivity.items[position].imgLists.isEmpty()) {
                        xkhd_img_recycler.visibility = View.GONE
                    } else {
                        xkhd_img_recycler.visibility = View.VISIBLE
                    }

                    if (this@MeXueKeHuoDongDetailActivity.items[position].fileLists.isEmpty()) {
                        xkhd_file_recycler.visibility = View.GONE
                    } else {
                        xkhd_file_recycler.visibility = View.VISIBLE
                    }

                    // Each row hosts two nested lists that are rebuilt or refreshed on every bind,
                    // keyed by the outer row position, which each list keeps in its tag.
                    renderImageGrid(xkhd_img_recycler, position)
                    renderFileList(xkhd_file_recycler, position)

                    // The listener is replaced on each bind, so it removes the index of the
                    // current bind; the full refresh then rebinds all rows. For example, deleting
                    // index 2 of 5 leaves 4 rows, and indices 2 and 3 show the former items 3 and
                    // 4.
                    xkhd_delete.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            this@MeXueKeHuoDongDetailActivity.items.removeAt(position)
                            notifyDataSetChanged()
                        }
                    })
                }
            })
        }
        // Runs on both the first-setup and refresh paths, so the list always stays in content
        // state without paging.
        me_xkhd_recycler.setLoadMoreEnabled(false)
        me_xkhd_recycler.setViewState(MultiRecyclerView.ViewState.CONTENT)
    }

    private fun renderFileList(rv: MultiRecyclerView, position: Int) {
        // The tag is written before the refresh so the reused adapter counts and binds the new
        // row's files.
        rv.tag = position
        val adapter = rv.adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        } else {
            // One vertical row per FileModel of the tagged post.
            rv.config(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getViewType(position: Int): Int {
                    return R.layout.me_item_xkhd_detail_file
                }

                @SuppressLint("SetTextI18n")
                override fun bindHolder(holder: BaseViewHolder, filePosition: Int) {
                    val me_file_img = holder.findView(R.id.me_file_img) as ImageView
                    val me_file_name = holder.findView(R.id.me_file_name) as TextView

                    //TODO 需要做文件类型的识别后再分配， 故而此处只负责文件缩略图和文件名称的显示
                    me_file_img.setBackground(this@MeXueKeHuoDongDetailActivity.getResources().getDrawable(R.mipmap.default_user))

                    // type 已带有 "." 前缀
                    me_file_name.text =
                            this@MeXueKeHuoDongDetailActivity.items[rv.tag as Int].fileLists[filePosition].name +
                                    this@MeXueKeHuoDongDetailActivity.items[rv.tag as Int].fileLists[filePosition].type
                }

                override fun isItemClickable(): Boolean {
                    return true
                }

                // The count is read on every layout from the row the list is bound to now, which
                // renderFileList keeps in the list's tag.
                override fun getItemCount(): Int {
                    return items[rv.tag as Int].fileLists.size
                }
            })
        }
        rv.setLoadMoreEnabled(false)
        rv.setViewState(MultiRecyclerView.ViewState.CONTENT)
    }

    /**
     * 点击图片交由其点击事件进行处理
     * parentPosition = 外层列表中的position
     * position = 内层列表中的position
     * items[parentPosition] 详细的item
     */

    private fun renderImageGrid(rv: MultiRecyclerView, parentPosition: Int) {

        // Width in pixels, read on every bind; all grid and cell sizes below are derived from it.
        val windowWidth = windowManager.defaultDisplay.width
        rv.tag = parentPosition

        // An empty list hides the grid and skips adapter setup entirely.
        if (!items[parentPosition].imgLists.isEmpty()) {

            // Every branch below assigns 1, 2 or 3 before the layout manager is built, so 0 is
            // never used.
            var columnCount: Int = 0

            // 1 张或 4 张图片时使用较窄的网格，其余情况三列铺满
            if (items[parentPosition].imgLists.size == 1 ||
                    items[parentPosition].imgLists.size == 4) {
                val flp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)

                // Two thirds of the usable width, using integer division: with windowWidth 1080,
                // (1080 - 50) / 3 = 343, so the width is 686.
                flp.width = (windowWidth - sideMargin) / 3 * 2

                if (items[parentPosition].imgLists.size == 4) {
                    // Four images get a square 686 by 686 area in two columns, giving a 2 by 2
                    // grid.
                    flp.height = (windowWidth - sideMargin) / 3 * 2
                    columnCount = 2
                } else if (items[parentPosition].imgLists.size == 1) {
                    // One image gets 343 * 1.5 = 514.5, truncated to 514 pixels high, in one
                    // column.
                    flp.height = ((windowWidth - sideMargin) / 3 * 1.5).toInt()
                    columnCount = 1
                }

                rv.setLayoutParams(flp)
            } else {
                // Any other count uses three columns at full usable width, and the height wraps
                // its rows; for example, 5 images fill one row of 3 and one of 2.
                columnCount = 3

                val flp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)

                flp.width = windowWidth - sideMargin
                flp.height = LinearLayout.LayoutParams.WRAP_CONTENT

                rv.setLayoutParams(flp)
            }

            // A new manager is built on every bind because the column count can differ from the
            // row this view last showed; auto-measure lets the grid size itself under
            // WRAP_CONTENT.
            val gridLayoutManager = GridLayoutManager(this, columnCount, GridLayoutManager.VERTICAL, false)
            gridLayoutManager.isAutoMeasureEnabled = true
            rv.setLayoutManager(gridLayoutManager)

            // A reused grid keeps its first adapter, whose item count and click handler read the
            // row from the grid's tag, set above on every bind.
            val adapter = rv.getAdapter()
            if (adapter != null) {
                adapter.notifyDataSetChanged()
            } else {
                rv.config(gridLayoutManager, object : BaseAdapter() {
                    override fun getViewType(position: Int): Int {
                        return R.layout.me_item_xkhd_detail_img
                    }

                    override fun isItemClickable(): Boolean {
                        return true
                    }

                    // The whole image list of the tagged post is sent, and the tapped grid index
                    // becomes list_position.
                    override fun onItemClick(view: View, gridPosition: Int) {
                        val listToSend = this@MeXueKeHuoDongDetailActivity.items[rv.tag as Int].imgLists
                        IntentImpl.startAcivity(this@MeXueKeHuoDongDetailActivity,
                                PhotoPagerActivity::class.java,
                                "lists" to listToSend,
                                "list_position" to gridPosition)
                    }

                    override fun getItemCount(): Int {
                        return this@MeXueKeHuoDongDetailActivity.items[rv.tag as Int].imgLists.size
                    }

                    override fun bindHolder(holder: BaseViewHolder, position: Int) {
                        val me_img = holder.findView(R.id.me_img) as ImageView

                        val flp = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT)

                        // Cell sizes use the full window width, not the margin-reduced one. With
                        // windowWidth 1080, a single image is 720 by 540, and otherwise each cell
                        // is a square of 360 minus the spacing converted to pixels.
                        if (this@MeXueKeHuoDongDetailActivity.items[rv.tag as Int].imgLists.size == 1) {
                            flp.width = windowWidth / 3 * 2
                            flp.height = (windowWidth / 3 * 1.5).toInt()
                        } else {
                            flp.width = windowWidth / 3 - CommonUtils.dip2px(this@MeXueKeHuoDongDetailActivity, spacing)
                            flp.height = windowWidth / 3 - CommonUtils.dip2px(this@MeXueKeHuoDongDetailActivity, spacing)
                        }

                        me_img.layoutParams = flp

                        // DiskCacheStrategy.ALL keeps both the source and the resized image on
                        // disk, so rebinding a recycled cell reloads from cache.
                        GlideHelper.with(this@MeXueKeHuoDongDetailActivity)
                                .asDrawable().
                                loadUrl(this@MeXueKeHuoDongDetailActivity.items[rv.tag as Int].imgLists[position])
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(me_img)
                    }
                })
            }

            rv.setLoadMoreEnabled(false)
            rv.setViewState(MultiRecyclerView.ViewState.CONTENT)
        } else {
            // A grid reused from a row that had images keeps its old adapter untouched here, but
            // it stays hidden.
            rv.visibility = View.GONE
        }
    }
}
