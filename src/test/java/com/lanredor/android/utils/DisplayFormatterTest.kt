/*
 * Checks three DisplayFormatter helpers with the application context: progression text, language
 * names from codes, and the size of the chip drawable.
 */
package com.lanredor.android.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayFormatterTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun formatProgression() {
        // null gives an empty string and 0 gives 0% with no decimal. Other values get one decimal:
        // 0.256 gives 25.6% and 1 gives 100.0%.
        assertEquals(listOf("", "0%", "25.6%", "100.0%"), listOf(null, 0f, 0.256f, 1f).map { DisplayFormatter.formatProgression(it) })
    }

    @Test
    fun getLanguageName() {
        assertEquals("French", DisplayFormatter.getLanguageName(context, "fr"))
        assertEquals("Norwegian", DisplayFormatter.getLanguageName(context, "no"))
        // A code with no name available here comes back unchanged.
        assertEquals("eo", DisplayFormatter.getLanguageName(context, "eo"))
    }

    @Test
    fun createChipDrawable() {
        val drawable = DisplayFormatter.createChipDrawable("12", context)
        assertTrue(drawable.bounds.width() > 0 && drawable.bounds.height() > 0)
        // The bounds are set to the drawable's intrinsic width.
        assertEquals(drawable.intrinsicWidth, drawable.bounds.width())
    }
}
