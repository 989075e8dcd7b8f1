package com.lanredor.android.ui.setting

import androidx.preference.Preference
import com.lanredor.android.utils.ThemeHelper

/**
 * Applies the theme chosen in the "themePref" list (light, dark or default) at once.
 */
class ThemePreferenceChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        ThemeHelper.applyTheme(newValue as String)
        return true
    }
}
