/*
 * Kotlin extension shortcuts on Context that forward to CommonUtils, CacheUtils and
 * PreferenceHelper. The top-level `loadImage` also goes through CommonUtils, so relative paths get
 * the file-server prefix.
 */
package cn.belvavio.online.util

import android.content.Context
import android.widget.ImageView

fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

fun Context.getVersionName(): String = CommonUtils.getVersionName(this)

fun Context.getTotalCacheSize(): String = CacheUtils.getTotalCacheSize(this)

fun Context.clearAllCache() = CacheUtils.clearAllCache(this)

fun Context.clearPreferences() = PreferenceHelper.clearPreferences(this)

fun loadImage(context: Context, url: String?, imageView: ImageView) = CommonUtils.loadImage(context, url, imageView)
