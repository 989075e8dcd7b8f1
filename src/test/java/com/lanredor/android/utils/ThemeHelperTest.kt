/*
 * Checks how ThemeHelper maps theme constants to AppCompat night modes, and how isDarkTheme
 * chooses between a stored themePref, the default night mode and the night configuration of the
 * device. The default night mode is process-wide state, which is why the setup and teardown around
 * each test exist.
 */
package com.lanredor.android.utils

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.forgetEarlierScreens
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeHelperTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    // Earlier tests' screens would be recreated on a night-mode change.
    @Before
    fun forget() = forgetEarlierScreens()

    // The mode the app sets at its start with no theme stored (UNSPECIFIED can't be set).
    @After
    fun reset() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun applyTheme() {
        ThemeHelper.applyTheme(ThemeHelper.THEME_DARK)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        ThemeHelper.applyTheme(ThemeHelper.THEME_LIGHT)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // THEME_DEFAULT hands the choice to the system.
        ThemeHelper.applyTheme(ThemeHelper.THEME_DEFAULT)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun isDarkTheme() {
        // themePref lives in the default SharedPreferences. commit writes synchronously, so the
        // next isDarkTheme call already sees the value.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // With nothing stored, night mode YES alone makes the theme dark.
        assertTrue(ThemeHelper.isDarkTheme(context))
        // a stored choice wins over the night mode
        prefs.edit().putString("themePref", ThemeHelper.THEME_LIGHT).commit()
        assertFalse(ThemeHelper.isDarkTheme(context))
        prefs.edit().putString("themePref", ThemeHelper.THEME_DARK).commit()
        assertTrue(ThemeHelper.isDarkTheme(context))

        // With no stored choice and FOLLOW_SYSTEM, the configuration decides: not dark until the
        // night qualifier is added.
        prefs.edit().remove("themePref").commit()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        assertFalse(ThemeHelper.isDarkTheme(context))
        // "+night" adds the night qualifier to the current configuration.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(ThemeHelper.isDarkTheme(context))
    }

    /** The stored default follows the system: dark while the device is. */
    @Test
    fun storedDefaultFollowsDarkDevice() {
        // A stored THEME_DEFAULT is written explicitly here to show it is not read as light.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("themePref", ThemeHelper.THEME_DEFAULT).commit()
        ThemeHelper.applyTheme(ThemeHelper.THEME_DEFAULT)
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(ThemeHelper.isDarkTheme(context))
    }
}
