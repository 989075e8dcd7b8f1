/*
 * Checks under Robolectric that the navigator's generated view bindings inflate their layouts and
 * find every bound view. It also checks that inflating into a parent attaches the root, and that
 * binding a view without the ids fails with a message. The first test walks fourteen binding
 * classes; the second uses ActivityR2AudiobookBinding for both the attach and the failing bind.
 */
package org.readium.r2.navigator.databinding

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigatorBindingsTest {

    @Test
    fun inflateAndBind() {
        val inflater = LayoutInflater.from(ApplicationProvider.getApplicationContext())
        val bindings = listOf(
            ActivityR2AudiobookBinding.inflate(inflater), ActivityR2DivinaBinding.inflate(inflater),
            ActivityR2EpubBinding.inflate(inflater), ActivityR2ImageBinding.inflate(inflater),
            ActivityR2ViewpagerBinding.inflate(inflater), FragmentFxllayoutDoubleBinding.inflate(inflater),
            FragmentFxllayoutSingleBinding.inflate(inflater), ItemSpinnerFontBinding.inflate(inflater),
            PopupFootnoteBinding.inflate(inflater), R2AudioActivityBinding.inflate(inflater),
            R2AudioFragmentBinding.inflate(inflater), R2PdfActivityBinding.inflate(inflater),
            ViewpagerFragmentCbzBinding.inflate(inflater), ViewpagerFragmentEpubBinding.inflate(inflater)
        )
        // Every bound view (the public fields) and every root is found in the inflated layout.
        for (binding in bindings) {
            assertNotNull(binding.root)
            // Class.fields gives only the public fields. The assertion message names the class and
            // the field, so a failure shows which bound view came back null.
            binding.javaClass.fields.forEach { assertNotNull("${binding.javaClass.simpleName}.${it.name}", it.get(binding)) }
        }
    }

    /** Inflating into a parent attaches the root there; binding a view that lacks one names the first missing id. */
    @Test
    fun inflateAttachesAndBindNamesMissingView() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val parent = FrameLayout(context)
        // With attachToParent true, the root's parent must be the very FrameLayout passed in.
        assertSame(parent, ActivityR2AudiobookBinding.inflate(LayoutInflater.from(context), parent, true).root.parent)
        // A fresh FrameLayout holds none of the bound ids, so bind throws NullPointerException.
        val error = assertThrows(NullPointerException::class.java) { ActivityR2AudiobookBinding.bind(FrameLayout(context)) }
        // Only the message's start and end are checked; the package part of the resource name in
        // between is left open.
        assertTrue(error.message, error.message!!.startsWith("Missing required view with ID: ") && error.message!!.endsWith(":id/chapterTime"))
    }
}
