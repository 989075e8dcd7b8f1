package com.lanredor.android.widgets

import android.content.Context
import android.graphics.Typeface

/**
 * The font families the reader offers, in the order of array/font_list. The first leaves the
 * publisher's font; [fontName] is the value given to the pages' --USER__fontFamily.
 */
enum class FontFamily(private val cssName: String, private val typeface: Typeface) {
    ORIGINAL("Original", Typeface.DEFAULT),
    SERIF("Serif", Typeface.SERIF),
    SANS_SERIF("Sans-serif", Typeface.SANS_SERIF),
    MONOSPACE("Monospace", Typeface.MONOSPACE);

    fun fontName(): String = cssName

    /** The system typeface that shows this family in the settings. */
    fun getTypeface(context: Context): Typeface = typeface

    companion object {
        fun all(): List<FontFamily> = values().toList()
    }
}
