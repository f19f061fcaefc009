/*
 * Base RecyclerView adapter in which each view type is itself a layout resource id. getViewType
 * supplies it and onCreateViewHolder inflates it into a BaseViewHolder. Binding goes through
 * bindItemView, which adds an optional click listener before delegating to the subclass's
 * bindHolder.
 */
package cn.belvavio.online.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 所有 Adapter 需继承该类
 */
public abstract class BaseAdapter extends RecyclerView.Adapter {

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    /**
     * 实现页面的布局
     */
    public abstract int getViewType(int position);

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so RecyclerView attaches the item itself, while the
        // parent's layout params still apply.
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItemView((BaseViewHolder) holder, position);
    }

    public abstract boolean isItemClickable();

    public abstract void bindHolder(BaseViewHolder holder, int position);

    public void bindItemView(BaseViewHolder holder, final int position) {
        // The listener is set again on every bind while clicks are enabled, so the captured
        // position follows the holder as it is recycled.
        if (isItemClickable()) {
            holder.getRootView().setClickable(true);
            holder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, position);
                }
            });
        }
        bindHolder(holder, position);
    }

    /**
     * 点击事件，根据需要选择重写
     */
    public void onItemClick(View v, int position) {
    }

}
