// Stand-in for the MultiRecyclerView library (com.jiang.android.multirecyclerview).
package com.jiang.android.multirecyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Rows inflated from getLayoutID(position), bound by onBindView; clicks reach onItemClick when clickable(). */
public abstract class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public abstract int getLayoutID(int position);

    public abstract void onBindView(BaseViewHolder holder, int position);

    public abstract boolean clickable();

    public void onItemClick(View view, int position) {
    }

    @Override
    public int getItemViewType(int position) {
        return getLayoutID(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        if (clickable()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(v, position);
                    }
                }
            });
        }
        onBindView(holder, position);
    }
}
