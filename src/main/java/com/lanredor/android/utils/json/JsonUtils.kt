/*
 * Parses a JSON string into a typed value with Gson, returning null on any parse exception after
 * logging it and reporting it to Crashlytics.
 */
package com.lanredor.android.utils.json

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import timber.log.Timber

object JsonUtils {
    /** Parses [jsonString] into [T]; on failure logs and reports the error and returns null. */
    inline fun <reified T : Any> fromJson(jsonString: String): T? {
        return try {
            val gson = Gson()
            // The anonymous TypeToken keeps generic arguments such as List<Item>, which T::class
            // alone would lose.
            val type = object : TypeToken<T?>() {}.getType()
            gson.fromJson<T?>(jsonString, type)
        } catch (e: Exception) {
            Timber.e(e)
            FirebaseCrashlytics.getInstance().apply {
                // simpleName is null for anonymous classes, so "?" is used instead.
                setCustomKey("type", T::class.simpleName ?: "?")
                setCustomKey("json", jsonString)
                recordException(e)
            }
            null
        }
    }
}
