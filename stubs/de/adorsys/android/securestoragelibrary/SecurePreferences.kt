// Stand-in for de.adorsys' SecurePreferences (securestoragelibrary), not served by any registry
// here: values go to private SharedPreferences in plain text, with no key store behind them.
package de.adorsys.android.securestoragelibrary

import android.content.Context

object SecurePreferences {

    private const val PREFS_NAME = "SecurePreferences"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setValue(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getStringValue(context: Context, key: String, defValue: String?): String? =
        prefs(context).getString(key, defValue)

    fun removeValue(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}
