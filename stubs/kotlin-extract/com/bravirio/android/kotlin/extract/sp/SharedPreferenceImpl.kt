// Stand-in for the Kotlin-Extract library (com.bravirio.android.kotlin.extract): values in the
// app's default SharedPreferences; objects are Java-serialized and stored as Base64 text.
package com.bravirio.android.kotlin.extract.sp

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object SharedPreferenceImpl {

    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(context: Context, key: String, default: String): String = prefs(context).getString(key, default) ?: default

    fun saveString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    /** The object must be Serializable. */
    fun saveObject(context: Context, key: String, value: Any) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        saveString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
    }

    /** The stored object, or null when there is none or it cannot be read back. */
    fun getObject(context: Context, key: String): Any? {
        val text = prefs(context).getString(key, null) ?: return null
        return try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
        } catch (e: Exception) {
            null
        }
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
