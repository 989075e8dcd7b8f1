/*
 * Runs the PreferenceStore singleton on the Robolectric application context through plain values,
 * serialized objects and the library filters derived from display switches. The second test turns
 * four switches off and checks how the progress values, the progress range and the media type list
 * change.
 */
package com.lanredor.android.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {

    private val store = PreferenceStore.getInstance(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun valuesAndObjectsAreStored() {
        store.putString("s", "text")
        store.putStringSet("set", setOf("a", "b"))
        store.setObject("list", arrayListOf(1, 2))
        // A plain Any is not Serializable, and reading it back gives null.
        store.setObject("thing", Any())
        assertEquals(listOf("text", setOf("a", "b"), emptySet<String>(), listOf(1, 2)),
            listOf(store.getString("s", ""), store.getStringSet("set"), store.getStringSet("none"), store.getObject("list")))
        assertNull(store.getObject("thing"))
        // A string that is not base64 makes getObject return null instead of throwing.
        store.putString("bad", "not base64 data")
        assertNull(store.getObject("bad"))

        // toggleBoolean stores and returns the negation of the current value, using true as the
        // default: the first call gives false, the second true.
        assertEquals(listOf(false, true), listOf(store.toggleBoolean("t", true), store.toggleBoolean("t", true)))
        store.remove("s")
        assertEquals(false, "s" in store)
    }

    @Test
    fun libraryFiltersFollowTheSwitches() {
        // By default both end states 0.0 and 1.0 are listed, and the reading range lies just
        // inside 0 to 1.
        assertEquals(listOf(0.0, 1.0), store.statusProgressValues)
        assertEquals(listOf(0.00000001, 0.99999999), store.readingProgressRange)
        assertEquals(6, store.enabledMediaTypes.size)
        listOf("status_not_started", "status_reading", "display_pdf", "display_audiobook").forEach { store.putBoolean(it, false) }
        assertEquals(listOf(1.0), store.statusProgressValues)
        // With reading off, the range becomes -1.0 to -2.0, away from progress values between 0
        // and 1.
        assertEquals(listOf(-1.0, -2.0), store.readingProgressRange)
        // Of the six media types enabled by default, only EPUB is left after these switches.
        assertEquals(listOf("application/epub+zip"), store.enabledMediaTypes)
    }
}
