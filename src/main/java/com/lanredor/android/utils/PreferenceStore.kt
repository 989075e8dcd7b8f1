/*
 * Wraps the app's default shared preferences behind a process-wide singleton. getInstance stores
 * the caller's application context in the companion, and every getter, setter and derived property
 * then looks up the default preferences for that context on each call. Simple values are read with
 * a caller-supplied default. They are written with commit, except string sets, which are written
 * with apply. Serializable objects are stored as Base64 text of their Java serialization. The
 * three derived lists at the end turn boolean display and status flags, each defaulting to true,
 * into value lists.
 */
package com.lanredor.android.utils

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.readium.r2.shared.util.mediatype.MediaType

class PreferenceStore private constructor() {
    companion object {
        private var instance: PreferenceStore? = null

        private var appContext: Context? = null

        fun getInstance(context: Context): PreferenceStore {
            // Each call replaces the stored context with the caller's application context. The
            // context is set before any instance can be handed out, so the instance methods below
            // always find it filled.
            appContext = context.applicationContext

            // Checked once outside the lock so later calls skip synchronizing, then again inside
            // so two threads racing on the first call create only one instance.
            if (instance == null) {
                synchronized(PreferenceStore::class.java) {
                    if (instance == null) {
                        instance = PreferenceStore()
                    }
                }
            }
            return instance!!
        }
    }

    val all: Map<String, *>
        get() {

            val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
            return preferences.all
        }

    fun getString(key: String, defValue: String): String? {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.getString(key, defValue)
    }

    fun getInt(key: String, defValue: Int): Int {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.getInt(key, defValue)
    }

    fun getLong(key: String, defValue: Long): Long {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.getLong(key, defValue)
    }

    fun getFloat(key: String, defValue: Float): Float {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.getFloat(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.getBoolean(key, defValue)
    }

    fun getStringSet(key: String): Set<String> {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        // An absent key yields an empty set instead of null, so callers can iterate without a null
        // check.
        return preferences.getStringSet(key, null) ?: emptySet()
    }

    operator fun contains(key: String): Boolean {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.contains(key)
    }

    fun putString(key: String, value: String) {

        val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        editor.putString(key, value)
        // commit writes synchronously on the calling thread; its boolean success result is
        // discarded here and in the other setters.
        editor.commit()
    }

    fun putStringSet(key: String, strings: Set<String>) {

        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        val editor = preferences.edit()
        editor.putStringSet(key, strings)
        // Unlike the other setters, apply returns before the write reaches disk, though later
        // reads through these preferences already see the new set.
        editor.apply()
    }

    fun putInt(key: String, value: Int) {

        val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun putLong(key: String, value: Long) {

        val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun putFloat(key: String, value: Float) {

        val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        editor.putFloat(key, value)
        editor.commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    /**
     * Store any serializable object
     *
     * @param key
     * @param obj stored only if serializable
     */
    fun setObject(key: String, obj: Any) {

        // Objects that are not Serializable are dropped without any error or log.
        if (obj is Serializable) {

            try {

                val byteArrayOutputStream = ByteArrayOutputStream()
                val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
                // Java serialization gives bytes, which are Base64-encoded because preferences
                // hold only strings. getObject reverses both steps with the same Base64 flag.
                objectOutputStream.writeObject(obj)

                val pojoString =
                    Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)

                val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                editor.putString(
                    key,
                    pojoString
                ).commit()

            } catch (ignored: IOException) {

                // A serialization failure only prints the trace and leaves any earlier value under
                // key untouched.
                ignored.printStackTrace()
            }

        }
    }

    /**
     * Fetch object using key
     */
    fun getObject(key: String): Any? {

        var `object`: Any? = null

        try {

            val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
            val objectString = preferences.getString(key, "")

            // A missing key falls back to the default and returns null here, before any decoding
            // is attempted.
            if (objectString == "") {
                return null
            }

            val objectData = Base64.decode(objectString, Base64.DEFAULT)

            val byteArrayInputStream = ByteArrayInputStream(objectData)
            val objectInputStream = ObjectInputStream(byteArrayInputStream)

            // Any failure, such as bad Base64, corrupt bytes or a class that cannot be found,
            // lands in the empty catch below and leaves the result null.
            `object` = objectInputStream.readObject()

        } catch (ignored: Exception) {

        }

        return `object`
    }

    fun remove(key: String) {

        PreferenceManager.getDefaultSharedPreferences(appContext)
            .edit()
            .remove(key)
            .commit()
    }

    /**
     * Inverts the stored boolean (or [defValue] when absent) and returns the new value
     */
    fun toggleBoolean(key: String, defValue: Boolean): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        // Example: key absent and defValue true gives true.not() = false, which is written with
        // commit and returned.
        val newValue = preferences.getBoolean(key, defValue).not()
        val editor = preferences.edit()
        editor.putBoolean(key, newValue)
        editor.commit()
        return newValue
    }

    val statusProgressValues: List<Double>
        get() {
            val values: MutableList<Double> = mutableListOf()
            // With both flags at their default true the list is [0.0, 1.0]; with both off it is
            // empty.
            if (getBoolean("status_not_started", true)) {
                values.add(0.0)
            }
            if (getBoolean("status_finished", true)) {
                values.add(1.0)
            }
            return values
        }

    val readingProgressRange: List<Double>
        get() {
            val values: MutableList<Double> = mutableListOf()

            // Either branch adds exactly two values, first then second, so the list always has
            // size two.
            if (getBoolean("status_reading", true)) {
                values.add(0.00000001)
                values.add(0.99999999)
            } else {
                values.add(-1.0)
                values.add(-2.0)
            }

            return values
        }

    val enabledMediaTypes: List<String>
        get() {
            val types: MutableList<String> = mutableListOf()

            // With all three flags at default true the list holds six strings: EPUB, PDF,
            // LCP-protected PDF, audiobook, audiobook manifest, LCP-protected audiobook. The PDF
            // and audiobook flags each add several related media types at once.
            if (getBoolean("display_epub", true)) {
                types.add(MediaType.EPUB.toString())
            }

            if (getBoolean("display_pdf", true)) {
                types.add(MediaType.PDF.toString())
                types.add(MediaType.LCP_PROTECTED_PDF.toString())
            }

            if (getBoolean("display_audiobook", true)) {
                types.add(MediaType.READIUM_AUDIOBOOK.toString())
                types.add(MediaType.READIUM_AUDIOBOOK_MANIFEST.toString())
                types.add(MediaType.LCP_PROTECTED_AUDIOBOOK.toString())
            }

            return types
        }
}
