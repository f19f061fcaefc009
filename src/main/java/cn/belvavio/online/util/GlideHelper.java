/*
 * Static entry points that get Glide's RequestManager for a context, an activity or a fragment and
 * cast it to GlideRequests. The cast throws ClassCastException if the manager Glide returns is not
 * a GlideRequests.
 */
package cn.belvavio.online.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * hint: 获取 GlideRequests 的入口
 */
public final class GlideHelper {
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }
}
