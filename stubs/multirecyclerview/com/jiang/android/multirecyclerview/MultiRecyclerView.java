// Stand-in for the MultiRecyclerView library (com.jiang.android.multirecyclerview): a RecyclerView
// with a state label in front of it, and load-more at the end of the list.
package com.jiang.android.multirecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jiang.android.multirecyclerview.inter.OnLoadMoreListener;

/**
 * CONTENT shows the adapter's rows; LOADING, EMPTY and ERROR hide them behind a label saying so.
 */
public class MultiRecyclerView extends FrameLayout {

    public enum ViewState {CONTENT, LOADING, EMPTY, ERROR}

    private final RecyclerView recyclerView;
    private final TextView stateView;
    private ViewState viewState = ViewState.CONTENT;
    private boolean loadMoreEnabled = true;
    private boolean loadingMore;
    private OnLoadMoreListener onLoadMoreListener;

    public MultiRecyclerView(Context context) {
        this(context, null);
    }

    public MultiRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        stateView = new TextView(context);
        stateView.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        stateView.setPadding(padding, padding, padding, padding);
        stateView.setVisibility(GONE);
        addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy > 0 && !view.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
    }

    public void config(RecyclerView.LayoutManager layoutManager, RecyclerView.Adapter adapter) {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void smoothScrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void setViewState(ViewState state) {
        viewState = state;
        if (state == ViewState.CONTENT) {
            stateView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            return;
        }
        recyclerView.setVisibility(INVISIBLE);
        stateView.setVisibility(VISIBLE);
        stateView.setText(state == ViewState.LOADING ? "加载中..." : state == ViewState.EMPTY ? "暂无数据" : "加载失败");
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /** Ends the load-more started at the end of the list, so the next scroll there loads again. */
    public void loadMoreComplete() {
        loadingMore = false;
    }

    private void loadMore() {
        if (loadMoreEnabled && !loadingMore && onLoadMoreListener != null && viewState == ViewState.CONTENT) {
            loadingMore = true;
            onLoadMoreListener.onLoadMore();
        }
    }
}
