// Stand-in for the Kotlin-Extract library (com.bravirio.android.kotlin.extract): starts activities
// with the given pairs as Intent extras. Each call takes the pairs as varargs or as an array.
package com.bravirio.android.kotlin.extract.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import java.io.Serializable

object IntentImpl {

    /** from may be a fragment's activity; nothing starts while it is null (fragment detached). */
    fun startAcivity(from: Activity?, to: Class<out Activity>, vararg params: Pair<String, Any?>) {
        from?.startActivity(intentOf(from, to, params))
    }

    @JvmName("startAcivityWithArray")
    fun startAcivity(from: Activity?, to: Class<out Activity>, params: Array<Pair<String, Any?>>) {
        from?.startActivity(intentOf(from, to, params))
    }

    fun startActivityForResult(from: Activity, to: Class<out Activity>, requestCode: Int, vararg params: Pair<String, Any?>) {
        from.startActivityForResult(intentOf(from, to, params), requestCode)
    }

    @JvmName("startActivityForResultWithArray")
    fun startActivityForResult(from: Activity, to: Class<out Activity>, requestCode: Int, params: Array<Pair<String, Any?>>) {
        from.startActivityForResult(intentOf(from, to, params), requestCode)
    }

    /** The result comes back to the fragment's onActivityResult. */
    fun startActivityForResult(from: Fragment, to: Class<out Activity>, requestCode: Int, params: Array<Pair<String, Any?>>) {
        from.startActivityForResult(intentOf(from.activity!!, to, params), requestCode)
    }

    private fun intentOf(from: Context, to: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(from, to)
        val extras = Bundle()
        for ((key, value) in params) {
            when (value) {
                null -> extras.putString(key, null)
                is String -> extras.putString(key, value)
                is Int -> extras.putInt(key, value)
                is Long -> extras.putLong(key, value)
                is Boolean -> extras.putBoolean(key, value)
                is Double -> extras.putDouble(key, value)
                is Float -> extras.putFloat(key, value)
                is CharSequence -> extras.putCharSequence(key, value)
                is Parcelable -> extras.putParcelable(key, value)
                is List<*> -> extras.putSerializable(key, ArrayList(value))
                is Serializable -> extras.putSerializable(key, value)
                else -> throw IllegalArgumentException("extra $key: ${value.javaClass.name} cannot go in an Intent")
            }
        }
        return intent.putExtras(extras)
    }
}
