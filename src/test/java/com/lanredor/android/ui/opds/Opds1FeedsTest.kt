package com.lanredor.android.ui.opds

import android.Manifest
import android.app.Activity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** OPDS 1 feeds in the OPDS screen: the navigation feed, its acquisition feed, and a book borrowed from it. */
@RunWith(RobolectricTestRunner::class)
class Opds1FeedsTest : ServerTest() {

    /** The root navigation feed lists its entries with their counts; an entry opens the acquisition feed's group. */
    @Test
    fun navigationOpensPublicationsFeed() {
        val root = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds1/root.xml"))
        waitFor { find(root.window.decorView, "OPDS 2 catalog") != null }
        assertEquals(listOf("Stand-in Catalog", "All books", "3", "OPDS 2 catalog"), texts(root))
        click(root, "All books")
        val books = show<Activity>(nextStarted())
        waitFor { find(books.window.decorView, "A Library Book") != null }
        assertEquals("All books", books.title)
        val shown = texts(books)
        // The toolbar's title and its Filter item show in either order.
        assertEquals(setOf("All books", "Filter"), shown.take(2).toSet())
        assertEquals(listOf("Featured", "More", "A Small Book", "Ada Writer", "A Priced Book", "Ben Author", "A Library Book", "Ada Writer"),
            shown.drop(2))
    }

    /** The book's sheet cancels its hold; reopened, it borrows: the loan entry's EPUB is downloaded into the library. */
    @Test
    fun sheetCancelsHoldThenBorrowsTheLoan() {
        // The main screen, under every catalog screen, starts the downloader and the import queue.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        for ((button, toast) in listOf(R.string.cancel_hold to R.string.cancel_hold_success, R.string.borrow to R.string.publication_added)) {
            val books = show<FragmentActivity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds1/books.xml"))
            var cell: View = poll { find(books.window.decorView, "A Library Book") }
            while (!cell.isLongClickable) cell = cell.parent as View
            cell.performLongClick()
            val sheet = poll { books.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment? }
            poll { find(sheet.requireView(), app.getString(button))?.takeIf { it.hasOnClickListeners() } }.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == app.getString(toast) }
            if (button == R.string.borrow) {
                val shown = texts(sheet.requireView())
                assertTrue(shown.toString(), shown.last().startsWith("The loan is in your library. It ends on "))
            }
        }
        val stored = runBlocking { CantookDatabase.getInstance(app).publicationDao().allPublications().first() }
        assertEquals(listOf("A Library Book" to "urn:lanredor:book:3"), stored.map { it.title to it.identifier })
    }
}
