/*
 * Shows a two-level list. An outer MultiRecyclerView has one row per entry in models, and each row
 * holds a second MultiRecyclerView listing that entry's strings. onCreate fills models with four
 * fixed entries before it builds the outer list, because both adapters read models by index for
 * their counts and bindings. Binding an outer row passes its position to setupInnerRecycler, which
 * configures the nested list the first time that view is seen. No data comes from the network, so
 * both lists are put in the content state with load-more turned off.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import com.jiang.android.multirecyclerview.MultiRecyclerView

class MeZhiYuanFuWuActivity : BaseToolBarActivity() {

    /**
     * Backs both adapters, and its indexes equal outer row positions, so it must be filled before
     * the outer list first asks for its count.
     */
    val models: MutableList<ZhiYuanFuWuModel> = mutableListOf()
    /**
     * Every entry added in loadModels shares this one list, so all four inner lists show the same
     * four rows.
     */
    private val subjects = listOf("流体力学",
            "结构力学",
            "建筑施工规范",
            "建设工程监理"
    )

    data class ZhiYuanFuWuModel(var title: String, var lists: List<String>)

    /**
     * On first use this creates an adapter bound to modelIndex. When the view already carries an
     * adapter, it only calls notifyDataSetChanged, and that adapter keeps reading the modelIndex
     * it captured when it was created.
     */
    private fun setupInnerRecycler(view: MultiRecyclerView, modelIndex: Int) {
        val adapter = view.adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        } else {
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            view.config(layoutManager, object : BaseAdapter() {
                override fun isItemClickable(): Boolean {
                    return true
                }

                override fun getItemCount(): Int {
                    // With the shared subjects list this is 4 for every index from 0 to 3.
                    return models[modelIndex].lists.count()
                }

                override fun getViewType(position: Int): Int {
                    return R.layout.me_item_zyfw_two
                }

                override fun bindHolder(holder: BaseViewHolder?, position: Int) {
                    val inTitle = holder?.findView(R.id.me_in_title) as TextView
                    val inTime = holder?.findView(R.id.me_in_time) as TextView
                    inTitle.text = models[modelIndex].lists[position]
                    // The second text is the same fixed string on every inner row.
                    inTime.text = "3小时"
                }
            })

        }
        view.setViewState(MultiRecyclerView.ViewState.CONTENT)
        view.setLoadMoreEnabled(false)
    }

    /**
     * Appends rather than replaces, so each call adds four more entries; onCreate calls it once.
     */
    private fun loadModels() {
        models.add(ZhiYuanFuWuModel("第一学年", subjects))
        models.add(ZhiYuanFuWuModel("第二学年", subjects))
        models.add(ZhiYuanFuWuModel("第三学年", subjects))
        models.add(ZhiYuanFuWuModel("第四学年", subjects))
    }

    private fun setupOuterRecycler() {
        findViewById<MultiRecyclerView>(R.id.me_zyfw_recycler)?.run {
            var adapter = this.adapter
            if (adapter != null) {
                adapter.notifyDataSetChanged()
            } else {
                this@MeZhiYuanFuWuActivity.findViewById<MultiRecyclerView>(R.id.me_zyfw_recycler)?.run {
                    this.config(LinearLayoutManager(this@MeZhiYuanFuWuActivity, RecyclerView.VERTICAL, false), object : BaseAdapter() {
                        override fun isItemClickable(): Boolean {
                            return true
                        }

                        override fun getItemCount(): Int {
                            return models.count()
                        }

                        override fun getViewType(position: Int): Int {
                            return R.layout.me_item_zyfw
                        }

                        override fun bindHolder(holder: BaseViewHolder?, position: Int) {
                            val title = holder?.findView(R.id.me_zyfw_title) as TextView
                            title.text = models[position].title
                            val recycler = holder?.findView(R.id.me_zyfw_recycler_in) as MultiRecyclerView
                            // Each outer bind passes its own position: for example, row 2 shows
                            // models[2].title and gets an inner count of 4.
                            setupInnerRecycler(recycler, position)
                        }
                    })
                }

            }
        }
        findViewById<MultiRecyclerView>(R.id.me_zyfw_recycler).setViewState(MultiRecyclerView.ViewState.CONTENT)
        findViewById<MultiRecyclerView>(R.id.me_zyfw_recycler).setLoadMoreEnabled(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zhi_yuan_fu_wu)
        loadModels()
        setToolbarTitle("志愿服务")
        setupOuterRecycler()
    }
}
