/*
 * Drives the app under Robolectric against a test server, importing its EPUB and checking what the
 * database, the book-info sheet, the reader and the reading settings then show. Books arrive
 * either as ImportBookEvent posts on the EventBus or through the downloader. Each test waits for
 * the import's toast, or for the row count, before reading the publication DAO. A MainActivity is
 * always built first, because the doc comments note that it registers the import queue the posts
 * reach.
 */
package com.lanredor.android.widgets

import com.lanredor.android.ServerTest
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.lanredor.android.R
import com.lanredor.android.bean.ImportBook
import com.lanredor.android.bean.event.ImportBookEvent
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.library.listener.OnViewClickListener
import com.lanredor.android.ui.reading.EpubActivity
import com.lanredor.android.utils.BookImportUtilities
import com.lanredor.android.utils.FileDownloadUtilities
import io.reactivex.disposables.Disposables
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.pager.R2ViewPager
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.util.Date

/** The server's EPUB imported, shown in the local book-info sheet, opened in the reader. */
@RunWith(RobolectricTestRunner::class)
class BookInfoAndReaderTest : ServerTest() {

    /** Downloads /book.epub and posts it to the import queue MainActivity registers. */
    private fun importServerBook(main: MainActivity): MPublication {
        // The copy goes to the app cache; the import is expected to consume it, which is checked
        // once the toast appears.
        val file = File(app.cacheDir, "book.epub")
        URL(server.baseUrl + "book.epub").openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        EventBus.getDefault().post(ImportBookEvent(listOf(ImportBook(ImportBook.Type.FILE, file.path, MediaType.EPUB, true))))
        val dao = CantookDatabase.getInstance(main).publicationDao()
        // The toast is the only completion signal here; the DAO is read after it, so the one
        // stored row is the imported book.
        waitFor { ShadowToast.getTextOfLatestToast() == "The publication is in your library." }
        assertTrue(!file.exists())
        // single fails on zero or on more than one row, so this also proves that nothing was
        // stored twice.
        return runBlocking { dao.allPublications().first() }.single()
    }

    private fun showSheet(main: MainActivity, publication: MPublication): View {
        // Drains every activity start recorded so far, so a later nextStartedActivity check sees
        // only what the sheet's own buttons start.
        while (shadowOf(main).nextStartedActivity != null) continue
        // The local factory gets a delete listener that does nothing; these callers never check
        // deletion.
        val sheet = BookInfoBottomSheetDialogFragment.newLocalInstance(publication, BookInfoBottomSheetDialogFragment.ACTION_LOCAL,
            object : OnViewClickListener { override fun onDelete(publication: MPublication) {} })
        sheet.show(main.supportFragmentManager, "Dialog")
        settle()
        // requireView throws unless the dialog's view exists, which is why settle runs first.
        return sheet.requireView()
    }

    @Test
    fun importedBookShowsInLocalSheetTogglesReadStateAndOpensInReader() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stored = importServerBook(main)
        assertEquals("A Small Book", stored.title)
        assertEquals("urn:lanredor:book:1", stored.identifier)
        assertTrue(File(stored.href).isFile)

        val view = showSheet(main, stored)
        // The author is filled in after the sheet appears, so it is awaited before the other
        // fields are read.
        waitFor { view.findViewById<TextView>(R.id.tv_author).text.toString() == "Ada Writer" }
        assertEquals("A Small Book", view.findViewById<TextView>(R.id.tv_title).text.toString())
        // The return row stays hidden for this book; the loan test below clicks it on a loan.
        assertEquals(View.GONE, view.findViewById<View>(R.id.ll_return).visibility)
        val visibility = view.findViewById<TextView>(R.id.tv_visibility)
        assertEquals("Mark as read", visibility.text.toString())
        view.findViewById<View>(R.id.ll_visibility).performClick()
        // The label flips, and the finished flag is persisted, which the DAO read below confirms.
        waitFor { visibility.text.toString() == "Mark as unread" }
        val dao = CantookDatabase.getInstance(main).publicationDao()
        assertTrue(runBlocking { dao.allPublications().first() }.single().finished)

        view.findViewById<View>(R.id.btn_primary).performClick()
        settle()
        // Robolectric only records the start, so the recorded intent is used to build the reader
        // by hand.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EpubActivity::class.java.name, intent.component!!.className)
        val reader = Robolectric.buildActivity(EpubActivity::class.java, intent).setup().get()
        settle()
        assertEquals("A Small Book", reader.title.toString())
        val pager = reader.findViewById<R2ViewPager>(org.readium.r2.navigator.R.id.resourcePager)
        assertEquals(1, pager.adapter!!.count)

        // The font size: stored, written to UserProperties.json and pushed to the shown page.
        val settings = ReadingSettingsDialog.newInstance(reader, reader.getSharedPreferences(EpubActivity.PREFERENCES, Context.MODE_PRIVATE), emptyMap())
        // The pager is handed over before show, so the size change can reach the WebView checked
        // at the end.
        settings.resourcePager = pager
        settings.show(reader.supportFragmentManager, "ReadingSettingsDialog")
        settle()
        settings.requireView().findViewById<View>(R.id.btn_fontSizeMore).performClick()
        settle()
        // One press leaves 125 in the preferences; the 0f fallback makes a missing key fail the
        // check.
        assertEquals(125f, reader.getSharedPreferences(EpubActivity.PREFERENCES, Context.MODE_PRIVATE).getFloat("fontSize", 0f))
        assertEquals("125%", settings.requireView().findViewById<TextView>(R.id.tv_fontSizeState).text.toString())
        val written = File(reader.filesDir, "styles/UserProperties.json").readText()
        // The file's text is the assertion message, so a failure prints what was written.
        assertTrue(written, written.contains("--USER__fontSize") && written.contains("125.0%"))
        // lastEvaluatedJavascript is the last script the page's WebView ran; it must carry the
        // same variable and value as the file.
        val js = shadowOf(pager.findViewById<WebView>(org.readium.r2.navigator.R.id.webView)).lastEvaluatedJavascript
        assertTrue(js, js.contains("--USER__fontSize") && js.contains("125.0%"))
    }

    /** The downloader fetches a catalog's EPUB link and hands the file to the import. */
    @Test
    fun downloadImportsTheBook() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The downloaded file goes through the same import, so the same toast marks its end.
        FileDownloadUtilities.getInstance(main).download(Link(server.baseUrl + "book.epub", "application/epub+zip"), null)
        waitFor { ShadowToast.getTextOfLatestToast() == "The publication is in your library." }
        val stored = runBlocking { CantookDatabase.getInstance(main).publicationDao().allPublications().first() }.single()
        assertEquals("A Small Book", stored.title)
    }

    /** With storage allowed, home imports the branding's preloaded publication once and lists it. */
    @Test
    fun homeImportsPreloadedPublicationOnce() {
        // Permission is granted before MainActivity is built, so its start already sees storage as
        // allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dao = CantookDatabase.getInstance(app).publicationDao()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "The publication is in your library." }
        // The title must appear somewhere under the decor view, meaning home lists the book.
        poll { find(main.window.decorView, "A Small Book") }
        // A second MainActivity runs startup again; the single-title list afterwards shows the
        // preload was not stored twice.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertEquals(listOf("A Small Book"), runBlocking { dao.allPublications().first() }.map { it.title })
    }

    /** A loan's return and renewal reach the licence server, which refuses; a missing file and a wrong type are refused. */
    @Test
    fun returnRenewAndBadImportsAreRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A loan with an expiry whose href names no existing file, so opening it must fail.
        val loan = MPublication(id = 1, identifier = "urn:loan", title = "Loan", href = "/none.epub", type = "application/epub+zip", expires = Date())
        // Each button is clicked on a fresh sheet and waits for its own refusal toast, told apart
        // by the verb in the message.
        for ((id, message) in listOf(R.id.ll_return to "return", R.id.ll_extend to "renew")) {
            showSheet(main, loan).findViewById<View>(id).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "The licence server refused to $message this loan." }
        }
        // A stored publication whose file is gone opens no reader.
        showSheet(main, loan).findViewById<View>(R.id.btn_primary).performClick()
        settle()
        // null means nothing was started at all.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.publication_cannot_open), ShadowToast.getTextOfLatestToast())
        // A file of a type the library can't hold is refused before anything is stored.
        val text = File(main.cacheDir, "notes.txt").apply { writeText("notes") }
        // A text file posted with the BINARY media type must be refused, leaving the database
        // empty.
        EventBus.getDefault().post(ImportBookEvent(listOf(ImportBook(ImportBook.Type.FILE, text.path, MediaType.BINARY, false))))
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.invalid_publication) }
        assertTrue(runBlocking { CantookDatabase.getInstance(main).publicationDao().allPublications().first() }.isEmpty())
    }

    /** A catalog book already stored, while no screen is current, is skipped and the queue goes on. */
    @Test
    fun storedCatalogBookWithNoCurrentScreenIsSkipped() {
        // Only create, not setup, so the activity never resumes and no screen is current while the
        // queue runs.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val file = File(app.cacheDir, "book.epub")
        URL(server.baseUrl + "book.epub").openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // Each OPDS entry carries a Publication whose manifest holds only an identifier and a
        // title, so books are told apart by identifier.
        fun book(id: String) = ImportBook(ImportBook.Type.OPDS, file.path, MediaType.EPUB, false,
            publication = Publication(Manifest.fromJSON(JSONObject("""{"metadata":{"identifier":"$id","title":"T"}}"""))!!))
        val dao = CantookDatabase.getInstance(main).publicationDao()
        EventBus.getDefault().post(ImportBookEvent(listOf(book("urn:1"))))
        waitFor { runBlocking { dao.allPublications().first() }.size == 1 }
        // urn:1 is already stored, so only urn:2 can add a row; reaching 2 shows the skipped
        // duplicate did not stop the queue.
        EventBus.getDefault().post(ImportBookEvent(listOf(book("urn:1"), book("urn:2"))))
        waitFor { runBlocking { dao.allPublications().first() }.size == 2 }
    }

    /** Closing the main screen disposes the import's subscriptions; the next main screen can add again. */
    @Test
    fun closingMainDisposesImportSubscriptions() {
        // The controller is kept rather than the activity, so destroy can be driven from the test.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = Disposables.empty().also { BookImportUtilities.getInstance(main.get()).addDisposable(it) }
        main.destroy()
        assertTrue(first.isDisposed)
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A disposable added through a new screen stays live, so the utility accepts additions
        // again after the earlier ones were disposed.
        assertFalse(Disposables.empty().also { BookImportUtilities.getInstance(next).addDisposable(it) }.isDisposed)
    }

}
