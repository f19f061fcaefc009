/*
 * ViewHolder that caches child views by id in a SparseArray, so findView searches the item tree
 * once per found id. Its setters each return the holder, so calls can be chained inside a
 * subclass's bindHolder.
 */
package cn.belvavio.online.adapter;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keyed by view id; holds the views found under rootView for the life of this holder.
     */
    protected final SparseArray<View> views = new SparseArray<>();
    protected View rootView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    public View getRootView() {
        return rootView;
    }

    public <T extends View> T findView(@IdRes int id) {
        View view = views.get(id);
        // A null lookup is stored too but reads back as null, so a missing id is searched again on
        // each call.
        if (view == null) {
            view = rootView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked cast to the caller's expected type; a mismatch fails only where the result is
        // used as that type.
        return (T) view;
    }

    public BaseViewHolder setViewBackground(@IdRes int viewId, int resId) {
        findView(viewId).setBackgroundColor(resId);
        return this;
    }

    public BaseViewHolder setViewText(@IdRes int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }

    public BaseViewHolder setViewVisibility(@IdRes int viewId, int visibility) {
        // Only the three View visibility constants are applied; any other value leaves the view
        // unchanged.
        switch (visibility) {
            case View.GONE: {
                findView(viewId).setVisibility(View.GONE);
                break;
            }
            case View.VISIBLE: {
                findView(viewId).setVisibility(View.VISIBLE);
                break;
            }
            case View.INVISIBLE: {
                findView(viewId).setVisibility(View.INVISIBLE);
                break;
            }
            default:
                break;
        }
        return this;
    }

    public BaseViewHolder setViewTextColor(int viewId, int color) {
        ((TextView) findView(viewId)).setTextColor(color);
        return this;
    }
}
