package cn.belvavio.online.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.e_2;

/**
 * hint: 获取 GlideRequests 的入口
 */
public final class GlideHelper {
    public static GlideRequests with(Context context) {
        return (GlideRequests) e_2.b(context);
    }

    public static GlideRequests with(FragmentActivity activity) {
        return (GlideRequests) e_2.a(activity);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) e_2.a(fragment);
    }
}
