package com.lanredor.android.utils

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {

  const val THEME_LIGHT = "light"
  const val THEME_DARK = "dark"
  const val THEME_DEFAULT = "default"

  fun applyTheme(themePref: String) {
    when (themePref) {
      THEME_LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
      THEME_DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
      else -> {
        // Android 10 and later have a system dark theme to follow. Older versions fall back to
        // night mode driven by battery saver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }
      }
    }
  }

  fun isDarkTheme(context: Context): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // A stored "themePref" other than the default decides outright, and any value other than
    // "dark" counts as light. Without one, or with the default that follows the system, the night
    // mode and then the device UI mode decide.
    val pref = prefs.getString("themePref", null)
    if (pref != null && pref != THEME_DEFAULT) {
      return pref == THEME_DARK
    }
    return when (AppCompatDelegate.getDefaultNightMode()) {
      AppCompatDelegate.MODE_NIGHT_YES -> true
      AppCompatDelegate.MODE_NIGHT_NO -> false
      else -> (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }
  }
}
