/*
 * Exercises the EPUB reader's settings sheet and the app theme preference. openSheet copies the
 * server's EPUB into the files dir, opens EpubActivity on it once per test and opens the sheet
 * from the action bar; later calls reuse that reader. Each setting change is checked in three
 * places: the reader's SharedPreferences, styles/UserProperties.json as read by written(), and the
 * last JavaScript run in the page's WebView. The default night mode is captured when the test
 * instance is created and restored after each test, because two tests change it.
 */
package com.lanredor.android.ui.reading

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.setting.PreferencesActivity
import com.lanredor.android.utils.PreferenceStore
import com.lanredor.android.utils.PublicationOpener
import com.lanredor.android.utils.ThemeHelper
import com.lanredor.android.widgets.ReadingSettingsDialog
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.pager.R2ViewPager
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The reading-settings sheet the reader opens, and the app theme chosen in the preferences. */
@RunWith(RobolectricTestRunner::class)
class ReadingSettingsTest : ServerTest() {

    /**
     * Read before any test body runs, so resetNightMode restores the mode as it was before the
     * test.
     */
    private val nightMode = AppCompatDelegate.getDefaultNightMode()

    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(nightMode)

    private lateinit var reader: EpubActivity
    /**
     * A getter, because the pager only exists once the reader has been built.
     */
    private val pager get() = reader.findViewById<R2ViewPager>(org.readium.r2.navigator.R.id.resourcePager)
    private val settings get() = reader.getSharedPreferences(EpubActivity.PREFERENCES, Context.MODE_PRIVATE)

    /** The server's EPUB in the reader, its settings sheet opened from the action bar. */
    private fun openSheet(): View {
        // The reader is built on the first call only. A second call just reopens the sheet on the
        // same activity.
        if (!::reader.isInitialized) {
            val file = File(app.filesDir, "book.epub")
            // The publication is opened from a file path (href), so the EPUB is first copied from
            // the server into a local file.
            URL(server.baseUrl + "book.epub").openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            val book = MPublication(identifier = "urn:lanredor:book:1", title = "A Small Book", href = file.path, type = "application/epub+zip")
            reader = show(Intent(app, EpubActivity::class.java).putExtra(PublicationOpener.EXTRA_PUBLICATION, book))
        }
        click(reader, "Reading settings")
        // The fragment's view may not exist straight after the click, so the lambda yields null
        // until it does.
        return poll { (reader.supportFragmentManager.findFragmentByTag("ReadingSettingsDialog") as? ReadingSettingsDialog)?.view }
    }

    /**
     * Picks an entry of the latest AlertDialog's list by position, the way a tap would, then lets
     * queued work run.
     */
    private fun pick(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, list.adapter.getItemId(index))
        idle()
    }

    /**
     * Each array element is itself a JSON string holding an object, so it is parsed a second time.
     * The map is keyed by name, for example "--USER__pageMargins" to "2.25".
     */
    private fun written(): Map<String, String> = JSONArray(File(reader.filesDir, "styles/UserProperties.json").readText()).let { array ->
        (0 until array.length()).map { JSONObject(array.getString(it)) }.associate { it.getString("name") to it.getString("value") }
    }

    /** Each setting: stored, written to UserProperties.json and set on the shown page; a reopened sheet shows them. */
    @Test
    fun eachSettingIsStoredWrittenAndApplied() {
        val sheet = openSheet()
        // A click is wrapped as a () -> Unit so that plain taps and the font pick, which needs a
        // dialog step, fit into one list.
        fun tap(id: Int) = { sheet.findViewById<View>(id).performClick(); Unit }
        // Each entry holds, in order: the preference key, the stored value, the CSS property name
        // and the written value. Entries run in sequence, and each step builds on the state the
        // previous ones left.
        val changes = listOf(
            tap(R.id.btn_marginsMore) to listOf("pageMargins", 2.25f, "--USER__pageMargins", "2.25"),
            // A spacing change first takes over from the publisher's defaults: the box is cleared, a tap restores them.
            tap(R.id.btn_lineHeightMore) to listOf("lineHeight", 1.75f, "--USER__lineHeight", "1.75"),
            tap(R.id.cb_publishersDefault) to listOf("advancedSettings", true, "--USER__advancedSettings", "readium-advanced-off"),
            tap(R.id.btn_textAlignmentStart) to listOf("textAlign", 1, "--USER__textAlign", "start"),
            tap(R.id.btn_letterSpacingMore) to listOf("letterSpacing", 0.0625f, "--USER__letterSpacing", "0.0625em"),
            tap(R.id.btn_wordSpacingMore) to listOf("wordSpacing", 0.25f, "--USER__wordSpacing", "0.25rem"),
            tap(R.id.iv_theme_three) to listOf("appearance", 2, "--USER__appearance", "readium-sepia-on"),
            { tap(R.id.tv_fontFamilyState)(); idle(); pick(2) } to listOf("fontFamily", 2, "--USER__fontFamily", "Sans-serif"),
        )
        val page = pager.findViewById<WebView>(org.readium.r2.navigator.R.id.webView)
        for ((change, expected) in changes) {
            change()
            idle()
            // Everything is compared as text: 2.25f against the stored Float's toString, 1 against
            // a stored Int.
            val (key, stored, name, value) = expected.map { it.toString() }
            // The key serves as the assertion message, so a failure names the setting.
            assertEquals(key, stored, settings.all[key].toString())
            assertEquals(key, value, written()[name])
            val js = shadowOf(page).lastEvaluatedJavascript
            // The change must reach the page. The last evaluated script has to contain both the
            // name and the value as quoted JSON strings.
            assertTrue(js, js.contains(JSONObject.quote(name)) && js.contains(JSONObject.quote(value)))
        }
        // The final written state differs from the checkbox step: after the later spacing changes
        // it reads readium-advanced-on. The font pick also turns the font override on.
        assertEquals("readium-advanced-on", written()["--USER__advancedSettings"])
        assertEquals("readium-font-on", written()["--USER__fontOverride"])
        // The appearance chosen with iv_theme_three also sets the pager's background color.
        assertEquals(Color.parseColor("#faf4e8"), (pager.background as ColorDrawable).color)

        // The sheet is dismissed and idled so that openSheet builds a new dialog whose labels come
        // from the stored settings.
        reader.supportFragmentManager.findFragmentByTag("ReadingSettingsDialog").let { (it as ReadingSettingsDialog).dismiss() }
        idle()
        val reopened = openSheet()
        // These are the sheet's own label texts. For word spacing the label reads 0.5, while 0.25
        // was stored.
        for ((id, text) in listOf(R.id.tv_marginsState to "2.25", R.id.tv_lineHeightState to "1.75", R.id.tv_wordSpacingState to "0.5", R.id.tv_fontFamilyState to "Sans-serif")) {
            assertEquals(text, reopened.findViewById<TextView>(id).text.toString())
        }
    }

    /** The brightness bar sets and stores the window's level; auto brightness hands it back to the system. */
    @Test
    fun brightnessManualThenAuto() {
        val sheet = openSheet()
        // Progress 80 becomes a window brightness of 0.8f, and the raw 80 is stored under
        // reader_brightness.
        sheet.findViewById<SeekBar>(R.id.seekbar_brightness).progress = 80
        assertEquals(0.8f, reader.window.attributes.screenBrightness)
        assertEquals(80, settings.getInt("reader_brightness", 0))
        // The box is marked pressed before the click. Turning auto on sets
        // BRIGHTNESS_OVERRIDE_NONE, disables the bar and records auto_brightness in
        // PreferenceStore, not in the reader preferences.
        sheet.findViewById<View>(R.id.checkbox_auto_brightness).apply { isPressed = true }.performClick()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, reader.window.attributes.screenBrightness)
        assertFalse(sheet.findViewById<View>(R.id.seekbar_brightness).isEnabled)
        assertTrue(PreferenceStore.getInstance(reader).getBoolean("auto_brightness", false))
    }

    /** The saved level is applied when the sheet opens, and again when auto brightness is turned off. */
    @Test
    fun savedBrightnessOnOpenAndAfterAuto() {
        val sheet = openSheet()
        // The sheet applies 0.5 as soon as it opens.
        assertEquals(0.5f, reader.window.attributes.screenBrightness)
        val auto = sheet.findViewById<View>(R.id.checkbox_auto_brightness).apply { isPressed = true }
        // The first click turns auto brightness on and the second turns it off again. Turning it
        // off must bring back the same level rather than leave the override at none.
        auto.performClick()
        auto.performClick()
        assertEquals(0.5f, reader.window.attributes.screenBrightness)
    }

    /** Preferences: the theme chosen is stored and applied as the app's night mode, at once and when the app starts again. */
    @Test
    fun preferencesThemeIsStoredAndApplied() {
        click(show<Activity>(Intent(app, PreferencesActivity::class.java)), "Theme")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Index 1 of the Theme list must be the entry stored as dark.
        list.performItemClick(null, 1, list.adapter.getItemId(1))
        // Only until the choice is stored: Robolectric trips over the screen's recreation for the new night mode.
        val looper = shadowOf(Looper.getMainLooper())
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // Runs main-looper tasks one at a time. It stops as soon as themePref reads dark or the
        // queue is empty, so the tasks queued after the choice is stored are not run.
        while (preferences.getString("themePref", null) != "dark" && !looper.isIdle) looper.runOneTask()
        assertEquals("dark", preferences.getString("themePref", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Night mode is reset by hand and app.onCreate is run again, to show that startup
        // reapplies the stored choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /** With the dark theme applied, the reader's automatic theme picks night. */
    @Test
    fun readerAutoThemeFollowsTheAppTheme() {
        // Dark is applied before the reader exists, so the automatic theme sees it when it is
        // chosen.
        ThemeHelper.applyTheme("dark")
        val sheet = openSheet()
        sheet.findViewById<View>(R.id.iv_theme_auto).performClick()
        // Auto resolves to appearance 1, whose background is black.
        assertEquals(1, settings.getInt("appearance", 0))
        assertEquals(Color.BLACK, (pager.background as ColorDrawable).color)
        assertTrue(PreferenceStore.getInstance(reader).getBoolean("auto_theme", false))
    }
}
