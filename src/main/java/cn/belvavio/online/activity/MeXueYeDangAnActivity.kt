/*
 * Shows the academic-record menu: a three-row list whose rows open the results, activities and
 * volunteer-service screens. setupRecycler builds the adapter on the first call and on later calls
 * only asks it to redraw, then switches the list to its content state with loading more turned
 * off. Pull-to-refresh reloads nothing; its listener only stops the spinner.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import com.jiang.android.multirecyclerview.MultiRecyclerView
import com.bravirio.android.kotlin.extract.startAcivity
import kotlinx.android.synthetic.main.activity_xue_ye_dang_an.*

class MeXueYeDangAnActivity : BaseToolBarActivity() {

    // Row titles; their order must match the position cases in onItemClick, or a row would open
    // the wrong screen.
    private var items = listOf("学习成绩", "学科活动", "志愿服务")

    private fun setupRecycler(items: List<String>) {
        xueye_recycler.setLoadMoreEnabled(true)

        // Reusing an existing adapter makes a repeat call redraw the rows instead of creating a
        // second adapter.
        if (xueye_recycler?.adapter != null)
            xueye_recycler.adapter.notifyDataSetChanged()
        else {
            xueye_recycler?.config(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false), object : BaseAdapter() {
                override fun getItemCount() = items.size
                override fun bindHolder(holder: BaseViewHolder?, position: Int) {
                    val title = holder?.findView(R.id.xueye_item_title) as TextView
                    val line = holder?.findView(R.id.xueye_line) as View

                    title.text = items[position]

                    // Hides the divider only under the last row, e.g. position 2 when there are
                    // three titles.
                    when (position == items.size - 1) {
                        true -> line.visibility = View.GONE
                        false -> {}
                    }
                }

                override fun isItemClickable() = true
                override fun getViewType(position: Int): Int {
                    // Every row uses the same layout, and that layout id doubles as the view type.
                    return R.layout.item_me_xueye_activity
                }

                override fun onItemClick(view: View?, position: Int) {
                    // Positions beyond 2 match no case, so tapping them does nothing.
                    when (position) {
                        0 -> {
                            this@MeXueYeDangAnActivity.startAcivity<MeXueXiChengJiActivity>()
                        }
                        1 -> {
                            this@MeXueYeDangAnActivity.startAcivity<MeXueKeHuoDongActivity>()
                        }
                        2 -> {
                            this@MeXueYeDangAnActivity.startAcivity<MeZhiYuanFuWuActivity>()
                        }
                    }

                }

            })
        }

        xueye_recycler.setViewState(MultiRecyclerView.ViewState.CONTENT)
        xueye_recycler.setLoadMoreEnabled(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xue_ye_dang_an)

        setTitleText("学业档案")
        setupRecycler(items)

        // 刷新
        xueye_refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color._007AFF))
        xueye_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                xueye_refresh.isRefreshing = false
            }
        })
    }
}
