/*
 * Turns raw values into display text and a drawable: a progress fraction becomes a percentage, a
 * language code becomes a localized name, and a count string becomes a bitmap-backed drawable. The
 * count is drawn by inflating a chip layout off-screen and rendering it. The methods share no
 * state and can be called in any order.
 */
package com.lanredor.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lanredor.android.R
import java.util.Locale

object DisplayFormatter {

    /**
     * Null gives an empty string, and exactly zero gives "0%" with no decimal. Any other value is
     * scaled by 100 and shown with one decimal in the default locale, so 0.256 becomes "25.6%", or
     * "25,6%" where the locale uses a comma.
     */
    fun formatProgression(progression: Float?): String {
        return progression?.let {
            if (it == 0F) "0%" else {
                String.format(Locale.getDefault(), "%.1f", (it * 100)) + "%"
            }
        } ?: ""
    }

    /**
     * Matching is exact and case-sensitive. Any code other than the ten listed comes back
     * unchanged, so "sv" or "EN" is shown as given.
     */
    fun getLanguageName(context: Context, language: String): String =
        when {
            "en" == language -> context.resources.getString(R.string.en)
            "fr" == language -> context.resources.getString(R.string.fr)
            "es" == language -> context.resources.getString(R.string.es)
            "it" == language -> context.resources.getString(R.string.it)
            "de" == language -> context.resources.getString(R.string.de)
            "zh" == language -> context.resources.getString(R.string.zh)
            "ja" == language -> context.resources.getString(R.string.ja)
            "nl" == language -> context.resources.getString(R.string.nl)
            "no" == language -> context.resources.getString(R.string.no)
            "pt" == language -> context.resources.getString(R.string.pt)
            else -> language
        }

    fun createChipDrawable(count: String, context: Context): Drawable {
        val textView =
            LayoutInflater.from(context).inflate(R.layout.item_chip_icon, null) as TextView
        // Configure the TextView
        textView.text = count

        textView.isDrawingCacheEnabled = true
        // this is the important code :)
        // Without it the view will have a dimension of 0,0 and the bitmap will be null
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The view is laid out at its own measured size, so the drawing cache captures the whole
        // chip.
        textView.layout(0, 0, textView.measuredWidth, textView.measuredHeight)

        // The bitmap is created from the cache before the cache is destroyed on the next line.
        val bitmap = Bitmap.createBitmap(textView.drawingCache)
        textView.destroyDrawingCache()  // clear cache

        val drawable = BitmapDrawable(bitmap)
        // Bounds are set to the bitmap's own size, so the drawable can be drawn without further
        // sizing.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)

        return drawable
    }
}
