/*
 * Shows a vertical list of four school-year rows, each holding a nested vertical list of the same
 * subject names. onCreate fills yearModels before it configures the outer list, because both
 * adapters read that list. Each outer bind configures or refreshes the inner list in that row.
 * Inner adapters find their year through the inner list's tag, so a reused row shows the year it
 * is currently bound to. Tapping an inner item opens MeXueKeHuoDongDetailActivity with a combined
 * title.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import kotlinx.android.synthetic.main.activity_xue_ke_huo_dong.*

class MeXueKeHuoDongActivity : BaseToolBarActivity() {

    // All four year models hold this same list instance, so changing one model's lists changes
    // every year.
    private val subjects = arrayListOf("流体力学", "结构力学","建筑施工规范","建设工程监理")

    private val yearModels = mutableListOf<XueKeHuoDongModel>()

    // Returns the live backing list, typed read-only, so callers see any later additions.
    fun getYearModels():List<XueKeHuoDongModel>{
        return yearModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xue_ke_huo_dong)
        // Must run before setupOuterRecycler. It appends on every call, so a second call would
        // show eight rows.
        loadSchoolYears()
        setToolbarTitle("学科活动")
        setupOuterRecycler()
    }

    private fun loadSchoolYears() {
        yearModels.add(XueKeHuoDongModel("第一学年",subjects))
        yearModels.add(XueKeHuoDongModel("第二学年",subjects))
        yearModels.add(XueKeHuoDongModel("第三学年",subjects))
        yearModels.add(XueKeHuoDongModel("第四学年",subjects))
    }

    private fun setupOuterRecycler() {
        // If an adapter is already attached, only refresh it, so repeat calls never build a second
        // adapter.
        if (me_xkhd_recycler !=null && me_xkhd_recycler.adapter != null)
            me_xkhd_recycler.adapter.notifyDataSetChanged()
        else {
            me_xkhd_recycler?.config(LinearLayoutManager(this@MeXueKeHuoDongActivity, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getItemCount(): Int {
                    return yearModels.size
                }

                override fun bindHolder(holder: BaseViewHolder?, position: Int) {
                    //外层
                    val title = holder?.findView<TextView>(R.id.me_title) as TextView
                    // The adapter position indexes yearModels directly, so position 2 shows the
                    // third year's title.
                    title.text = yearModels[position].title

                    //内层列表
                    val subjectRecycler = holder.findView<MultiRecyclerView>(R.id.me_xkhd_recycler_in) as MultiRecyclerView
                    // A recycled row keeps its inner adapter and only gets notifyDataSetChanged;
                    // the adapter reads the year from the list's tag, set here on every bind.
                    bindInnerRecycler(subjectRecycler, position)
                }

                override fun getViewType(position: Int): Int {
                    return R.layout.me_item_xkhd
                }

                override fun isItemClickable(): Boolean = true
            })
        }
        me_xkhd_recycler.setViewState(MultiRecyclerView.ViewState.CONTENT)
        me_xkhd_recycler.setLoadMoreEnabled(false)
    }

    private fun bindInnerRecycler(subjectRecycler: MultiRecyclerView, yearPosition: Int) {
        // The tag is set before any refresh, so getItemCount and bindHolder read the new year
        // rather than the row's previous one.
        subjectRecycler.tag = yearPosition
        if (subjectRecycler.adapter != null) {
            subjectRecycler.adapter.notifyDataSetChanged()
        } else {
            subjectRecycler.config(LinearLayoutManager(this@MeXueKeHuoDongActivity, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getItemCount(): Int {
                    // With tag 1, this reads yearModels[1].lists, which has four subjects, so it
                    // returns 4.
                    return yearModels[subjectRecycler.tag as Int].lists.size
                }

                override fun bindHolder(holder: BaseViewHolder?, pos: Int) {
                    val inTitle = holder?.findView<TextView>(R.id.me_in_title) as TextView
                    val count = holder.findView<TextView>(R.id.me_count) as TextView
                    inTitle.text = yearModels[subjectRecycler.tag as Int].lists[pos]
                    // Every subject row shows the same fixed text.
                    count.text = "45 条"
                }

                override fun getViewType(position: Int): Int {
                    return R.layout.me_item_xkhd_two
                }

                override fun isItemClickable(): Boolean = true

                override fun onItemClick(v: View?, position: Int) {
                    // The title extra is the year title, a space, then the subject name at the
                    // tapped position, all looked up through the tag.
                    IntentImpl.startAcivity(this@MeXueKeHuoDongActivity, MeXueKeHuoDongDetailActivity::class.java, arrayOf(
                            "title" to yearModels[subjectRecycler.tag as Int].title + " " + yearModels[subjectRecycler.tag as Int].lists[position],
                            "count" to "32"))
                }
            })
        }
        subjectRecycler.setViewState(MultiRecyclerView.ViewState.CONTENT)
        subjectRecycler.setLoadMoreEnabled(false)
    }

    // Both fields are var and the list is mutable, so the models can be edited in place.
    data class XueKeHuoDongModel(var title:String,var lists:MutableList<String>)
}
