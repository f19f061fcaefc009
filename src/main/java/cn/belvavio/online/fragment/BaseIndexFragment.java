/*
 * Gives lazily loaded index fragments a per-instance cache of views by id and requires subclasses
 * to supply loadData; the cache is dropped along with the view hierarchy.
 */
package cn.belvavio.online.fragment;

import android.view.View;

import cn.belvavio.online.BaseLazyFragment;

import java.util.HashMap;

public abstract class BaseIndexFragment extends BaseLazyFragment {

    private HashMap viewCache;

    public View getCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        // A cached null, from an id absent in the layout, repeats the lookup; with no root view
        // yet, nothing is cached.
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                view = null;
            } else {
                view = rootView.findViewById(id);
                viewCache.put(id, view);
            }
        }
        return view;
    }

    public abstract void loadData();

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
