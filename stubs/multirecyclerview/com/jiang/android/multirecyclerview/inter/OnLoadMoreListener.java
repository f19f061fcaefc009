// Stand-in for the MultiRecyclerView library (com.jiang.android.multirecyclerview).
package com.jiang.android.multirecyclerview.inter;

/** Called when the list is scrolled to its end while load-more is enabled. */
public interface OnLoadMoreListener {
    void onLoadMore();
}
