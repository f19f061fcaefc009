/*
 * Thin static wrappers over SharedPreferenceImpl's singleton: one reads a string preference with a
 * fallback default, the other clears stored preferences for the given context.
 */
package cn.belvavio.online.util;

import android.content.Context;

import com.bravirio.android.kotlin.extract.sp.SharedPreferenceImpl;

/**
 * 便利的SharedPreferences帮助类
 */
public class PreferenceHelper {
    public static String getPreference(Context context, String key, String def) {
        return SharedPreferenceImpl.INSTANCE.getString(context, key, def);
    }

    public static void clearPreferences(Context context) {
        SharedPreferenceImpl.INSTANCE.clear(context);
    }
}
