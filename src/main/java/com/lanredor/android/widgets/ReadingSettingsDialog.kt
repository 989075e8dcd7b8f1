/*
 * Bottom sheet that edits the reader's Readium user properties (theme, font size and family,
 * margins, line height, alignment, spacing) and screen brightness. The constructor rebuilds the
 * property model from the SharedPreferences held in the companion, so newInstance must store them
 * before the fragment is created. Each change goes the same way: update the in-memory property,
 * save it under its ref as preference key, rewrite UserProperties.json (which also refreshes the
 * labels), then push the property into every web view the pager currently holds. Brightness and
 * the auto-theme and auto-brightness flags are handled apart from the property model, partly
 * through PreferenceStore.
 */
package com.lanredor.android.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import mvp.lib.core.base.view.OpdsView
import com.lanredor.android.R
import com.lanredor.android.ui.reading.EpubActivity
import com.lanredor.android.ui.reading.ThemeChangeListener
import com.lanredor.android.utils.FragmentUtils
import com.lanredor.android.utils.PreferenceStore
import com.lanredor.android.utils.ThemeHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import app.logging.ErrorLogger
import java.io.File
import java.io.PrintWriter
import java.text.DecimalFormat
import org.json.JSONArray
import org.readium.r2.navigator.R2BasicWebView
import org.readium.r2.navigator.R2WebView
import org.readium.r2.navigator.epub.fxl.R2FXLLayout
import org.readium.r2.navigator.pager.R2ViewPager
import org.readium.r2.shared.Enumerable
import org.readium.r2.shared.Incremental
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.ReadiumCSSName
import org.readium.r2.shared.Switchable
import org.readium.r2.shared.UserProperties
import org.readium.r2.shared.UserProperty

// ─────────────────────────────────────────────────────────────────────────────
//  ReadingSettingsDialog
//
//  Bottom sheet that lets the user tune reading properties —
//  theme, font, spacing, brightness — and persists them via SharedPreferences
//  and a UserProperties JSON file written to disk.
// ─────────────────────────────────────────────────────────────────────────────
class ReadingSettingsDialog : BaseBottomSheetDialogFragment<OpdsBookDetailPresenter>(), OpdsView {

    // ── Public types ────────────────────────────────────────────────────────

    companion object {
        interface DismissListener { fun onDismissed() }

        /**
         * Static, so all instances share it; newInstance overwrites it and onDismiss calls it.
         */
        var dismissListener: DismissListener? = null
        /**
         * The constructor's init block reads this, so it must be set before any instance is built;
         * building the fragment any other way throws on first access.
         */
        lateinit var preferences: SharedPreferences
        /**
         * Any entry found here, true or false, locks the matching control; only a missing key
         * leaves it editable.
         */
        var uiPreset: Map<ReadiumCSSName, Boolean>? = null

        fun newInstance(
            listener: DismissListener,
            preference: SharedPreferences,
            UIPreset: Map<ReadiumCSSName, Boolean>
        ): ReadingSettingsDialog {
            // The statics are set before the constructor runs because init reads preferences and
            // bindListeners reads uiPreset.
            dismissListener = listener
            preferences = preference
            uiPreset = UIPreset
            return ReadingSettingsDialog().apply { arguments = Bundle() }
        }
    }

    // ── Static theme model ──────────────────────────────────────────────────
    private val appearanceClasses = listOf(
        "readium-default-on",
        "readium-night-on",
        "readium-sepia-on"
    )

    /**
     * Index-aligned with appearanceClasses: the appearance index picks both the Readium class and
     * the pager background in updateAppearance.
     */
    private val backgroundColors = listOf("#ffffff", "#000000", "#faf4e8")
    /**
     * The colCount preference is an index into this list, 0 being "auto".
     */
    private val columnCounts = listOf("auto", "1", "2")
    /**
     * Index 0 is justify and 1 is start; the alignment buttons and updateLabels rely on this
     * order.
     */
    private val textAlignValues = listOf("justify", "start")

    // ── User property model (readium) ────────────────────────────────────────
    private val userProperties: UserProperties
    /**
     * Every property below is assigned once in init by looking up the ref it was registered under,
     * so each ref there must match an addX call or the cast fails.
     */
    private val scrollProperty: Switchable
    private val pageMarginsProperty: Incremental
    private val advancedSettingsProperty: Switchable
    private val textAlignProperty: Enumerable
    private val fontSizeProperty: Incremental
    private val fontFamilyProperty: Enumerable
    private val fontOverrideProperty: Switchable
    private val lineHeightProperty: Incremental
    private val letterSpacingProperty: Incremental
    private val wordSpacingProperty: Incremental
    private val columnCountProperty: Enumerable
    private val appearanceProperty: Enumerable

    // ── UI holders ───────────────────────────────────────────────────────────
    lateinit var themeAutoButton: ImageView
    lateinit var themeOneButton: ImageView
    lateinit var themeTwoButton: ImageView
    lateinit var themeThreeButton: ImageView
    /**
     * Bound in bindViews; bindListeners and updateBrightness need it, so they must run after.
     */
    lateinit var seekbarBrightness: SeekBar
    lateinit var checkboxAutoBrightness: CheckBox

    // ── Runtime state ────────────────────────────────────────────────────────
    var resourcePager: R2ViewPager? = null
    /**
     * Filled in initViews from the font_list string array.
     */
    lateinit var fontNames: List<String>

    // ── Collapse-sheet helper ────────────────────────────────────────────────
    private fun collapseSheet() {
        // The peek height set by updateBottomSheetHeight is the visible size when collapsed, and
        // onStateChanged keeps forcing this state.
        this.behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Runs at construction, before the fragment has a view or activity, so it only builds the
     * model from saved values.
     */
    init {
        // Read persisted values from SharedPreferences into the property model
        val props = UserProperties()
        val appearanceIdx = preferences.getInt("appearance", 0)
        val colCount = preferences.getInt("colCount", 0)
        val fontFamilyInt = preferences.getInt("fontFamily", 0)
        // Font family index 0 means no override, so the override switch is derived rather than
        // read.
        val fontOverride = fontFamilyInt != 0
        // Defaults used when nothing is saved: size 100%, line height 1.5, margins 2, spacing 0,
        // advanced (publisher defaults) on, scroll off.
        val fontSize = preferences.getFloat("fontSize", 100f)
        val letterSpacing = preferences.getFloat("letterSpacing", 0f)
        val lineHeight = preferences.getFloat("lineHeight", 1.5f)
        val pageMargins = preferences.getFloat("pageMargins", 2f)
        val advanced = preferences.getBoolean("advancedSettings", true)
        val textAlign = preferences.getInt("textAlign", 0)
        val scroll = preferences.getBoolean("scroll", false)
        val wordSpacing = preferences.getFloat("wordSpacing", 0f)

        // The ref given here doubles as the SharedPreferences key, which lets the setters save
        // with property.ref and this block read them back.
        props.addSwitchable("readium-advanced-off", "readium-advanced-on", advanced, "advancedSettings", "--USER__advancedSettings")
        props.addSwitchable("readium-font-on", "readium-font-off", fontOverride, "fontOverride", "--USER__fontOverride")
        props.addEnumerable(colCount, columnCounts, "colCount", "--USER__colCount")
        props.addEnumerable(appearanceIdx, appearanceClasses, "appearance", "--USER__appearance")
        // Arguments are value, min, max, step, unit suffix, ref and CSS name: margins run 0.5 to 4
        // in 0.25 steps, so 2 goes to 2.25 on one tap.
        props.addIncremental(pageMargins, 0.5f, 4f, 0.25f, "", "pageMargins", "--USER__pageMargins")
        props.addEnumerable(textAlign, textAlignValues, "textAlign", "--USER__textAlign")
        props.addEnumerable(
            fontFamilyInt,
            FontFamily.all().map { it.fontName() },
            "fontFamily",
            "--USER__fontFamily"
        )
        // Font size runs 100 to 300 percent in 25 steps: 100 becomes 125 after one increment.
        props.addIncremental(fontSize, 100f, 300f, 25f, "%", "fontSize", "--USER__fontSize")
        props.addIncremental(lineHeight, 1f, 2f, 0.25f, "", "lineHeight", "--USER__lineHeight")
        props.addIncremental(wordSpacing, 0f, 0.5f, 0.25f, "rem", "wordSpacing", "--USER__wordSpacing")
        // Letter spacing steps by 0.0625 em up to 0.5, eight steps from the minimum.
        props.addIncremental(letterSpacing, 0f, 0.5f, 0.0625f, "em", "letterSpacing", "--USER__letterSpacing")
        props.addSwitchable("readium-scroll-on", "readium-scroll-off", scroll, "scroll", "--USER__scroll")

        userProperties = props
        // Lookups by ref give typed handles to the same objects held in userProperties, so
        // changing a handle changes what toJson writes.
        appearanceProperty = props.getByRef("appearance") as Enumerable
        columnCountProperty = props.getByRef("colCount") as Enumerable
        fontFamilyProperty = props.getByRef("fontFamily") as Enumerable
        fontSizeProperty = props.getByRef("fontSize") as Incremental
        fontOverrideProperty = props.getByRef("fontOverride") as Switchable
        letterSpacingProperty = props.getByRef("letterSpacing") as Incremental
        lineHeightProperty = props.getByRef("lineHeight") as Incremental
        pageMarginsProperty = props.getByRef("pageMargins") as Incremental
        advancedSettingsProperty = props.getByRef("advancedSettings") as Switchable
        scrollProperty = props.getByRef("scroll") as Switchable
        textAlignProperty = props.getByRef("textAlign") as Enumerable
        wordSpacingProperty = props.getByRef("wordSpacing") as Incremental

        // Apply screen brightness from prefs. No activity is attached while the constructor runs,
        // so bindListeners applies the saved level through updateBrightness when the sheet opens.
        activity?.let { act ->
            val intensity = preferences.getInt("reader_brightness", 50)
            // Saved intensity 0–100 maps to a window brightness of 0.0–1.0, so 50 becomes 0.5.
            val screenBrightness = intensity.toFloat() / 100
            val lp: WindowManager.LayoutParams = (act as AppCompatActivity).window.attributes
            lp.screenBrightness = screenBrightness
            act.window.attributes = lp
        }
    }

    // ── Writer: persist all user properties to UserProperties.json ──────────
    fun writeUserProperties(context: Context) {
        // All properties are serialized on each call, not just the one that changed.
        val json: JSONArray = toJson()
        // The directory is created if missing; the file sits in the app's files directory under
        // the Style injectable's folder.
        val dir = File("${context.filesDir.path}/${Injectable.Style.rawValue}/").apply { mkdirs() }
        val file = File(dir, "UserProperties.json")
        // The file is overwritten each time with a single JSON array line.
        PrintWriter(file.bufferedWriter(Charsets.UTF_8)).use {
            it.println(json)
        }
        // Every save also refreshes the labels; updateLabels returns early while the view is not
        // ready.
        updateLabels()
    }

    // ── Property getters/setters ────────────────────────────────────────────
    private fun incrementValue(incremental: Incremental) {
        // Changes the in-memory value first; persistIncremental then saves, writes and notifies.
        incremental.increment()
        persistIncremental(incremental)
    }

    private fun decrementValue(incremental: Incremental) {
        incremental.decrement()
        persistIncremental(incremental)
    }

    /**
     * With no activity attached the value has already changed in memory but is neither saved nor
     * sent to the pages.
     */
    private fun persistIncremental(incremental: Incremental) {
        activity?.let { act ->
            preferences.edit().putFloat(incremental.ref, incremental.value).apply()
            // The file is written before the pages are notified; saving uses the ref as key, e.g.
            // "fontSize" stored as a float.
            writeUserProperties(act)
            notifyReaderPropertyChanged(incremental.ref)
        }
    }

    private fun setEnumerableValue(property: Enumerable, value: Int) {
        val act = activity ?: return
        // Returns early on an unchanged value, so repeated taps cause no writes or page updates.
        if (property.index == value) return
        property.index = value
        // Saves the index, not the string value, matching how init reads it back.
        preferences.edit().putInt(property.ref, property.index).apply()
        writeUserProperties(act)
        notifyReaderPropertyChanged(property.ref)
    }

    private fun setSwitchableValue(property: Switchable, value: Boolean) {
        val act = activity ?: return
        if (property.on == value) return
        property.on = value
        preferences.edit().putBoolean(property.ref, property.on).apply()
        writeUserProperties(act)
        notifyReaderPropertyChanged(property.ref)
    }

    private fun toJson(): JSONArray {
        val array = JSONArray()
        // Each property contributes its own JSON object, in the order userProperties holds them.
        for (p in userProperties.properties) {
            array.put(p.json)
        }
        return array
    }

    fun notifyReaderPropertyChanged(ref: String) {
        try {
            // Without a pager there is nothing to notify; the saved file still holds the change.
            val pager = resourcePager ?: return
            // Only child views the pager has created are reached, so pages built later must read
            // the saved values themselves.
            for (i in 0 until pager.childCount) {
                val pageItem = pager.getChildAt(i)
                // Reflowable pages hold a single R2WebView; anything else is treated as fixed
                // layout.
                val webView = pageItem.findViewById<View>(R.id.webView) as? R2WebView
                if (webView != null) {
                    applyPropertyToWebView(webView, ref)
                    continue
                }
                // FXL layout
                val fixedLayout = pageItem.findViewById<View>(R.id.r2FXLLayout) as R2FXLLayout
                // Fixed-layout pages may hold a two-page spread or a single page, so each of the
                // three web views is updated if present.
                val first = fixedLayout.findViewById<View>(R.id.firstWebView) as? R2BasicWebView
                val second = fixedLayout.findViewById<View>(R.id.secondWebView) as? R2BasicWebView
                val single = fixedLayout.findViewById<View>(R.id.webViewSingle) as? R2BasicWebView
                first?.let { applyPropertyToWebView(it, ref) }
                second?.let { applyPropertyToWebView(it, ref) }
                single?.let { applyPropertyToWebView(it, ref) }
            }
        } catch (e: Exception) {
            // Any exception stops the walk over the remaining pages and is only printed.
            e.printStackTrace()
        }
    }

    private fun applyPropertyToWebView(view: R2BasicWebView, ref: String) {
        // Sends the property's name and its string form to the page, so the view receives the
        // current value.
        val prop: UserProperty = userProperties.getByRef(ref)
        view.setProperty(prop.name, prop.toString())
    }

    // ── Bottom-sheet height ─────────────────────────────────────────────────
    private fun updateBottomSheetHeight() {
        // Heights come from the last layout pass and are zero before the views are measured;
        // onLayoutChanged calls this again after layout.
        val basicHeight = requireView().findViewById<LinearLayout>(R.id.ll_basicSettings).height
        var total = basicHeight
        if (advancedExpanded) {
            total += requireView().findViewById<LinearLayout>(R.id.ll_advancedSettings).height
        }
        // The sheet's peek height is the basic block alone, or basic plus advanced when expanded.
        behavior?.peekHeight = total
    }

    /**
     * Layout inflated by the base fragment; bindViews looks its ids up.
     */
    override fun getLayoutId(): Int = R.layout.bottom_sheet_dialog_book_user_settings

    /**
     * Creates the presenter and loads the font list; needs an attached activity.
     */
    override fun initViews() {
        presenter = OpdsBookDetailPresenter()
        val resources = requireActivity().resources
        fontNames = resources.getStringArray(R.array.font_list).toList()
    }

    override fun setupContent() {
        // Views must be bound first because the listeners and updateBrightness use the lateinit
        // fields.
        bindViews()
        bindListeners()
    }

    override fun showLoading() {
        // No loading occurs here, so the success state is set at once.
        setLoadingState(STATE_SUCCESS)
    }

    private fun bindViews() {
        themeAutoButton = requireView().findViewById(R.id.iv_theme_auto)
        themeOneButton = requireView().findViewById(R.id.iv_theme_one)
        themeTwoButton = requireView().findViewById(R.id.iv_theme_two)
        themeThreeButton = requireView().findViewById(R.id.iv_theme_three)
        seekbarBrightness = requireView().findViewById(R.id.seekbar_brightness)
        checkboxAutoBrightness = requireView().findViewById(R.id.checkbox_auto_brightness)
    }

    private fun bindListeners() {
        // Theme cards ------------------------------------------------------
        val lockedThemes = uiPreset?.get(ReadiumCSSName.appearance)
        // A locked appearance disables all four theme buttons and attaches no click handlers.
        if (lockedThemes != null) {
            themeAutoButton.isEnabled = false
            themeOneButton.isEnabled = false
            themeTwoButton.isEnabled = false
            themeThreeButton.isEnabled = false
        } else {
            val selector = ThemeSelectionHandler()
            themeAutoButton.setOnClickListener {
                activity?.let { ctx ->
                    val appearance = if (ThemeHelper.isDarkTheme(ctx)) 1 else 0
                    // Auto theme uses UI slot 1 and picks appearance 1 when the system is dark,
                    // otherwise 0.
                    selector.onThemeSelected(1, appearance)
                }
            }
            // Each fixed theme button passes its UI slot and appearance index: (2,0), (3,1),
            // (4,2).
            themeOneButton.setOnClickListener(ThemeOneClickListener(selector))
            themeTwoButton.setOnClickListener(ThemeTwoClickListener(selector))
            themeThreeButton.setOnClickListener(ThemeThreeClickListener(selector))
        }

        // Font size ---------------------------------------------------------
        val lockedFont = uiPreset?.get(ReadiumCSSName.fontSize)
        // Only a missing font size entry in uiPreset wires the buttons; any value disables both.
        when (lockedFont) {
            null -> {
                requireView().findViewById<MaterialButton>(R.id.btn_fontSizeLess)
                    .setOnClickListener { decrementValue(fontSizeProperty) }
                requireView().findViewById<MaterialButton>(R.id.btn_fontSizeMore)
                    .setOnClickListener { incrementValue(fontSizeProperty) }
            }
            else -> {
                // Looked up as Button here, which MaterialButton extends.
                requireView().findViewById<Button>(R.id.btn_fontSizeMore).isEnabled = false
                requireView().findViewById<Button>(R.id.btn_fontSizeLess).isEnabled = false
            }
        }

        // Font family ---------------------------------------------------------
        requireView().findViewById<TextView>(R.id.tv_fontFamilyState).setOnClickListener {
            showFontFamilyDialog()
        }

        // Page margins --------------------------------------------------------
        requireView().findViewById<MaterialButton>(R.id.btn_marginsLess)
            .setOnClickListener { decrementValue(pageMarginsProperty) }
        requireView().findViewById<MaterialButton>(R.id.btn_marginsMore)
            .setOnClickListener { incrementValue(pageMarginsProperty) }

        // Advanced expander ----------------------------------------------------
        requireView().findViewById<CheckBox>(R.id.cb_publishersDefault)
            .setOnCheckedChangeListener { _, checked ->
                setSwitchableValue(advancedSettingsProperty, checked)
                // A checked box means the advanced switch is on and the user values below are
                // greyed; updateLabels keeps the box in sync, so turning the switch off from
                // another control also runs this and expands the advanced section.
                if (!checked) setAdvancedExpandedAndCollapse()
            }

        // Line height, align, letter/word spacing ---------------------------
        requireView().findViewById<MaterialButton>(R.id.btn_lineHeightLess)
            .setOnClickListener {
                // Each advanced control first switches off the advanced flag so the user's value
                // takes effect; after the first tap this returns early since the flag is already
                // off.
                setSwitchableValue(advancedSettingsProperty, false)
                decrementValue(lineHeightProperty)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_lineHeightMore)
            .setOnClickListener {
                setSwitchableValue(advancedSettingsProperty, false)
                incrementValue(lineHeightProperty)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_textAlignmentStart)
            .setOnClickListener {
                // Index 1 is start and 0 is justify in textAlignValues.
                setSwitchableValue(advancedSettingsProperty, false)
                setEnumerableValue(textAlignProperty, 1)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_textAlignmentJustify)
            .setOnClickListener {
                setSwitchableValue(advancedSettingsProperty, false)
                setEnumerableValue(textAlignProperty, 0)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingLess)
            .setOnClickListener {
                setSwitchableValue(advancedSettingsProperty, false)
                decrementValue(letterSpacingProperty)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingMore)
            .setOnClickListener {
                setSwitchableValue(advancedSettingsProperty, false)
                incrementValue(letterSpacingProperty)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_wordSpacingLess)
            .setOnClickListener {
                setSwitchableValue(advancedSettingsProperty, false)
                decrementValue(wordSpacingProperty)
            }
        requireView().findViewById<MaterialButton>(R.id.btn_wordSpacingMore)
            .setOnClickListener {
                setSwitchableValue(advancedSettingsProperty, false)
                incrementValue(wordSpacingProperty)
            }

        // Auto brightness -----------------------------------------------------
        val autoEnabled = PreferenceStore.getInstance(requireContext())
            .getBoolean("auto_brightness", false)
        // This runs before the seek bar listener is attached, so setting the initial progress here
        // does not write "reader_brightness". It applies the saved level to the window, or hands
        // brightness to the system when auto brightness is on.
        updateBrightness(autoEnabled)
        checkboxAutoBrightness.isChecked = autoEnabled
        // isPressed limits this to user taps, so programmatic changes to isChecked do not save or
        // change brightness.
        checkboxAutoBrightness.setOnCheckedChangeListener { view, checked ->
            if (view.isPressed) {
                updateBrightness(checked)
                // Stored in PreferenceStore, not in the preferences passed to newInstance, unlike
                // the reader brightness level.
                PreferenceStore.getInstance(requireContext()).putBoolean("auto_brightness", checked)
            }
        }
        // This fires on programmatic progress changes too, since fromUser is not checked, and then
        // also saves the level.
        seekbarBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                (activity as? EpubActivity)?.let { ctx ->
                    val lp = ctx.window.attributes
                    // Progress 0–100 maps to 0.0–1.0: 75 becomes 0.75.
                    lp.screenBrightness = progress.toFloat() / 100
                    ctx.window.attributes = lp
                    // Nothing is written unless the host is an EpubActivity.
                    preferences.edit().putInt("reader_brightness", progress).apply()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Highlight current theme on open ------------------------------------
        val autoTheme = PreferenceStore.getInstance(requireContext())
            .getBoolean("auto_theme", false)
        // UI slot 1 is the auto theme button; slots 2–4 are the fixed themes.
        if (autoTheme) {
            applyThemeSelection(1)
        } else {
            val current = preferences.getInt("appearance", 0)
            // Appearance 0, 1, 2 map to slots 2, 3, 4, matching the fixed theme button listeners.
            applyThemeSelection(current + 2)
        }
        updateLabels()
    }

    // ── Font-family picker dialog ────────────────────────────────────────────
    private fun showFontFamilyDialog() {
        // The dialog receives the whole font list and the current index so it can mark the
        // selection.
        val families = FontFamily.all()
        // The listener updates the override switch and the family index once a font is picked.
        val dialogFragment = FontFamilyDialog.newInstance(FontFamilyListener(), families, fontFamilyProperty.index)
        dialogFragment.show(parentFragmentManager, "FontFamilyDialog")
    }

    /**
     * Decides whether updateBottomSheetHeight adds the advanced block; starts collapsed and flips
     * on each drag.
     */
    private var advancedExpanded = false

    /**
     * Expands the advanced block first so its height is included before the sheet is collapsed to
     * the new peek height.
     */
    private fun setAdvancedExpandedAndCollapse() {
        setAdvancedExpanded(true)
        collapseSheet()
    }

    private fun setAdvancedExpanded(v: Boolean) {
        // Skips recomputing the height when the state is unchanged.
        if (advancedExpanded == v) return
        advancedExpanded = v
        updateBottomSheetHeight()
    }

    // ── Theme selection coordinator ─────────────────────────────────────────
    private fun applyThemeSelection(selected: Int) {
        // Exactly one button gets the selected background; values outside 1–4 leave the current
        // backgrounds as they are.
        when (selected) {
            2 -> {
                themeAutoButton.background = null
                themeOneButton.setBackgroundResource(R.drawable.shape_circle_theme_selected_bg)
                themeTwoButton.background = null
                themeThreeButton.background = null
            }
            3 -> {
                themeAutoButton.background = null
                themeOneButton.background = null
                themeTwoButton.setBackgroundResource(R.drawable.shape_circle_theme_selected_bg)
                themeThreeButton.background = null
            }
            4 -> {
                themeAutoButton.background = null
                themeOneButton.background = null
                themeTwoButton.background = null
                themeThreeButton.setBackgroundResource(R.drawable.shape_circle_theme_selected_bg)
            }
            1 -> {
                themeAutoButton.setBackgroundResource(R.drawable.shape_circle_theme_selected_bg)
                themeOneButton.background = null
                themeTwoButton.background = null
                themeThreeButton.background = null
            }
        }
    }

    /**
     * Has no unchanged-value check: it always saves, rewrites the file and notifies. The default
     * context requires an attached fragment.
     */
    fun updateAppearance(index: Int, context: Context = requireContext()) {
        // The index selects both the Readium class in appearanceClasses and the colour in
        // backgroundColors.
        appearanceProperty.index = index
        preferences.edit().putInt(appearanceProperty.ref, appearanceProperty.index).apply()
        writeUserProperties(context)
        // Without a pager the choice is saved but not applied to pages or background.
        val pager = resourcePager ?: return
        try {
            notifyReaderPropertyChanged(appearanceProperty.ref)
            // An index outside backgroundColors throws here and is logged, after the pages were
            // already notified.
            pager.setBackgroundColor(Color.parseColor(backgroundColors[index]))
            // Only set when the host activity implements ThemeChangeListener; see onAttach.
            readerActivity?.applyTheme(0)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    // ── Brightness: system automatic or the saved level ──────────────────────
    private fun updateBrightness(checked: Boolean) {
        // Does nothing unless the host is an EpubActivity.
        val epubAct = activity as? EpubActivity ?: return
        if (checked) {
            seekbarBrightness.isEnabled = false
            val lp = epubAct.window.attributes
            // Hands brightness back to the system setting and disables manual control.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            epubAct.window.attributes = lp
        } else {
            // Re-enables manual control and restores the saved level, 50 when nothing is saved.
            seekbarBrightness.isEnabled = true
            val saved = preferences.getInt("reader_brightness", 50)
            // This restores the saved level on the seek bar and applies it to the window, as the
            // listener does not fire when the progress is unchanged.
            seekbarBrightness.progress = saved
            val lp = epubAct.window.attributes
            lp.screenBrightness = saved.toFloat() / 100
            epubAct.window.attributes = lp
        }
    }

    // ── Labels ───────────────────────────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    private fun updateLabels() {
        // Skip when the fragment cannot update its views
        if (!FragmentUtils.FragmentState.isReady(this)) return

        // Up to two decimals with trailing zeros dropped: 2.0 shows as "2", 2.25 as "2.25".
        val fmt = DecimalFormat("#.##")
        // The advanced switch on means publisher defaults, so user-set values are active only when
        // it is off.
        val isAdvanced = !advancedSettingsProperty.on
        // Setting the box can fire its change listener; setSwitchableValue then returns early
        // because the value already matches.
        requireView().findViewById<CheckBox>(R.id.cb_publishersDefault).isChecked = !isAdvanced

        // With user settings active, the advanced controls use the primary tint and upright state
        // text.
        if (isAdvanced) {
            requireView().findViewById<MaterialButton>(R.id.btn_lineHeightLess)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingLess)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingMore)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_lineHeightMore)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_textAlignmentStart)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_textAlignmentJustify)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingLess)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingMore)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_wordSpacingLess)
                .setIconTintResource(R.color.text_primary)
            requireView().findViewById<MaterialButton>(R.id.btn_wordSpacingMore)
                .setIconTintResource(R.color.text_primary)

            val normalTypeface = Typeface.create(
                requireView().findViewById<TextView>(R.id.tv_lineHeightState).typeface,
                Typeface.NORMAL
            )
            requireView().findViewById<TextView>(R.id.tv_lineHeightState).typeface = normalTypeface
            requireView().findViewById<TextView>(R.id.tv_letterSpacingState).typeface = normalTypeface
            requireView().findViewById<TextView>(R.id.tv_wordSpacingState).typeface = normalTypeface
        } else {
            requireView().findViewById<MaterialButton>(R.id.btn_lineHeightLess)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingLess)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingMore)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_lineHeightMore)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_textAlignmentStart)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_textAlignmentJustify)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingLess)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_letterSpacingMore)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_wordSpacingLess)
                .setIconTintResource(R.color.text_secondary)
            requireView().findViewById<MaterialButton>(R.id.btn_wordSpacingMore)
                .setIconTintResource(R.color.text_secondary)

            // Under publisher defaults the advanced controls are dimmed and their values shown in
            // italics.
            val italicTypeface = Typeface.create(
                requireView().findViewById<TextView>(R.id.tv_lineHeightState).typeface,
                Typeface.ITALIC
            )
            requireView().findViewById<TextView>(R.id.tv_lineHeightState).typeface = italicTypeface
            requireView().findViewById<TextView>(R.id.tv_letterSpacingState).typeface = italicTypeface
            requireView().findViewById<TextView>(R.id.tv_wordSpacingState).typeface = italicTypeface
        }

        // The float value is truncated to an integer percent: 125.0 shows as "125%".
        requireView().findViewById<TextView>(R.id.tv_fontSizeState).text =
            fontSizeProperty.value.toInt().toString() + "%"
        requireView().findViewById<TextView>(R.id.tv_fontFamilyState).let { tv ->
            tv.text = fontFamilyProperty.toString()
            // The family index must be within FontFamily.all(), the same list the property was
            // built from.
            val tf = FontFamily.all()[fontFamilyProperty.index]
            tv.typeface = tf.getTypeface(requireContext())
        }
        // Margins show in the shared format, e.g. 2.5 as "2.5".
        requireView().findViewById<TextView>(R.id.tv_marginsState).text = fmt.format(pageMarginsProperty.value)
        requireView().findViewById<TextView>(R.id.tv_lineHeightState).text = fmt.format(lineHeightProperty.value)
        // Letter and word spacing are shown doubled: a word spacing of 0.25 rem shows as "0.5".
        requireView().findViewById<TextView>(R.id.tv_letterSpacingState).text =
            fmt.format(letterSpacingProperty.value * 2)
        requireView().findViewById<TextView>(R.id.tv_wordSpacingState).text =
            fmt.format(wordSpacingProperty.value * 2)

        // Align buttons reflect current text_align and advanced flag
        requireView().findViewById<Button>(R.id.btn_textAlignmentStart).isSelected =
            isAdvanced && textAlignProperty.index == 1
        // Neither alignment button shows as selected while publisher defaults are on.
        requireView().findViewById<Button>(R.id.btn_textAlignmentJustify).isSelected =
            isAdvanced && textAlignProperty.index == 0
    }

    // ── Click delegate helpers ──────────────────────────────────────────────
    private inner class ThemeSelectionHandler {
        /**
         * Applies the appearance, moves the highlight, then records whether the auto theme slot
         * was chosen.
         */
        fun onThemeSelected(uiThemeIndex: Int, appearanceIndex: Int) {
            updateAppearance(appearanceIndex)
            applyThemeSelection(uiThemeIndex)
            context?.let {
                // Any fixed theme clears the auto flag, so the next opening highlights the saved
                // appearance instead.
                PreferenceStore.getInstance(it).putBoolean("auto_theme", uiThemeIndex == 1)
            }
        }
    }

    /**
     * Index 0 means the default font, so the override switch goes off for it and on for any other
     * index.
     */
    private inner class FontFamilyListener : FontFamilyDialog.SelectionListener {
        override fun onItemSelected(index: Int) {
            // Switch and family are saved separately, so each change rewrites the file and
            // notifies the pages once.
            setSwitchableValue(fontOverrideProperty, index != 0)
            setEnumerableValue(fontFamilyProperty, index)
        }
    }

    /**
     * Holds the shared handler and maps this button to UI slot 2 with appearance 0.
     */
    private class ThemeOneClickListener(private val h: ThemeSelectionHandler) : View.OnClickListener {
        override fun onClick(v: View) { h.onThemeSelected(2, 0) }
    }

    private class ThemeTwoClickListener(private val h: ThemeSelectionHandler) : View.OnClickListener {
        override fun onClick(v: View) { h.onThemeSelected(3, 1) }
    }

    private class ThemeThreeClickListener(private val h: ThemeSelectionHandler) : View.OnClickListener {
        override fun onClick(v: View) { h.onThemeSelected(4, 2) }
    }

    // ── Lifecycle callbacks from BaseBottomSheetDialogFragment ──────────────
    override fun onLayoutChanged() { updateBottomSheetHeight() }

    /**
     * Dismisses the dialog; onDismiss then tells the static listener.
     */
    override fun closeSheet() { dismiss() }

    /**
     * Adds nothing to the base behaviour.
     */
    override fun onDestroyView() { super.onDestroyView() }

    /**
     * The listener is the one stored by the most recent newInstance call.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismissed()
    }

    /**
     * The sheet is kept collapsed, with its size set by the peek height, rather than allowed to
     * expand.
     */
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            // Each drag toggles the advanced block and resizes the peek height, so dragging acts
            // as a show/hide switch.
            BottomSheetBehavior.STATE_DRAGGING -> setAdvancedExpanded(!advancedExpanded)
            // Settling or expanding is undone at once by collapsing again.
            BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_EXPANDED -> collapseSheet()
            // Hiding the sheet by drag dismisses the dialog.
            BottomSheetBehavior.STATE_HIDDEN -> dismiss()
        }
    }

    /**
     * Host activity as theme listener; updateAppearance asks it to reapply the theme.
     */
    var readerActivity: ThemeChangeListener? = null

    /**
     * Stays null when the host does not implement ThemeChangeListener, and updateAppearance then
     * skips that step.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ThemeChangeListener) readerActivity = context
    }

    /**
     * Cleared so the fragment does not keep the detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        readerActivity = null
    }
}
