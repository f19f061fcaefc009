// Stand-in for the Kotlin-Extract library (com.bravirio.android.kotlin.extract): toast, log, dp,
// SharedPreferences and Intent helpers, written from the app's calls.
package com.bravirio.android.kotlin.extract

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.android.kotlin.extract.sp.SharedPreferenceImpl

const val TAG = "KotlinExtract"

fun Context._toast(msg: CharSequence) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("toastIn")
fun _toast(context: Context, msg: CharSequence) = context._toast(msg)

fun Any._i(msg: String, tag: String = TAG) {
    Log.i(tag, msg)
}

fun Any._d(msg: String, tag: String = TAG) {
    Log.d(tag, msg)
}

fun Context._dip2px(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

fun Any.sp_getString(context: Context, key: String, default: String): String =
        SharedPreferenceImpl.getString(context, key, default)

fun Any.sp_saveString(context: Context, key: String, value: String) =
        SharedPreferenceImpl.saveString(context, key, value)

fun Any.sp_getObject(context: Context, key: String): Any? = SharedPreferenceImpl.getObject(context, key)

fun Any.sp_saveObject(context: Context, key: String, value: Any) = SharedPreferenceImpl.saveObject(context, key, value)

fun Any.sp_clear(context: Context) = SharedPreferenceImpl.clear(context)

inline fun <reified T : Activity> Activity.startAcivity(vararg params: Pair<String, Any?>) =
        IntentImpl.startAcivity(this, T::class.java, *params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        IntentImpl.startActivityForResult(this, T::class.java, requestCode, *params)
