package com.lanredor.android.widgets

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.isItemChecked
import com.afollestad.materialdialogs.list.uncheckItems
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.bean.DownloadModel
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.PublicationVersion
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.authentication.LcpAuthenticationDialog
import com.lanredor.android.ui.library.listener.OnViewClickListener
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.reading.EpubActivity
import com.lanredor.android.utils.TimeFormatter
import com.lanredor.server.CatalogServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The book-info sheet: remote from a catalog's publication detail, local for a stored publication. */
@RunWith(RobolectricTestRunner::class)
class BookInfoSheetTest : ServerTest() {

    private val db get() = CantookDatabase.getInstance(app)

    private fun stored() = runBlocking { db.publicationDao().allPublications().first() }

    /** MainActivity registers the import and the downloader; storage is allowed after its start. */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        settle()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Taps [title] in [feed], then the action button of its detail, which shows the sheet. */
    private fun sheetOf(title: String, feed: String = "opds2/books.json"): Pair<FragmentActivity, View> {
        click(show(OPDSActivity.intentForUrl(app, server.baseUrl + feed)), title)
        val detail = show<FragmentActivity>(nextStarted())
        poll { detail.findViewById<View>(R.id.btn_action)?.takeIf { it.isShown } }.performClick()
        val sheet = poll { detail.supportFragmentManager.findFragmentByTag("Dialog") as? BookInfoBottomSheetDialogFragment }
        settle()
        return detail to sheet.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else null }

    private fun status(sheet: View, text: String) = waitFor { sheet.text(R.id.tv_status) == text }

    /** Shows [publication] in the local sheet from its factory (nothing in the app opens it); [deleted] hears its delete. */
    private fun localSheet(main: MainActivity, publication: MPublication, deleted: MutableList<MPublication> = mutableListOf()): View {
        val sheet = BookInfoBottomSheetDialogFragment.newLocalInstance(publication, BookInfoBottomSheetDialogFragment.ACTION_LOCAL,
            object : OnViewClickListener { override fun onDelete(publication: MPublication) { deleted.add(publication) } })
        sheet.show(main.supportFragmentManager, "Local")
        settle()
        return sheet.requireView()
    }

    /** The server's EPUB stored as a package, with the link it came from. */
    private fun storeBook(): MPublication {
        val file = File(app.filesDir, "small.epub").apply { writeBytes(URL(server.baseUrl + "book.epub").readBytes()) }
        val id = runBlocking { db.publicationDao().insert(MPublication(identifier = "urn:lanredor:book:1", title = "A Small Book",
            href = file.path, type = "application/epub+zip", link = server.baseUrl + "book.epub")) }
        return stored().single { it.id == id.toInt() }
    }

    /** The buttons follow the links: a download, a price with the sample to download, a hold to cancel. */
    @Test
    fun remoteButtonsFollowLinksAndAvailability() {
        assertEquals(listOf("A Small Book", "Ada Writer", "Download"), texts(sheetOf("A Small Book").second))
        val priced = texts(sheetOf("A Priced Book").second)
        assertEquals(listOf("A Priced Book", "Ben Author", "Download"), priced - priced[2])
        assertTrue(priced[2], priced[2].matches(Regex("4,99.€")))
        assertEquals(listOf("A Library Book", "Ada Writer", "Cancel hold"), texts(sheetOf("A Library Book").second))
    }

    /** A book bought on the catalog's web page: the price opens the page, the second button downloads the sample. */
    @Test
    fun shopPageIsNotReadOnlineAndTheSampleDownloads() {
        val main = main()
        val sheet = sheetOf("A Priced Book").second
        sheet.findViewById<View>(R.id.btn_primary).performClick()
        assertEquals(server.baseUrl + "buy/2", poll { generateSequence { shadowOf(main.application).nextStartedActivity }.firstOrNull { it.data != null } }.dataString)
        sheet.findViewById<View>(R.id.btn_secondary).performClick()
        assertTrue(poll { stored().singleOrNull() }.sample)
    }

    /** Cancelling the hold frees the book, which can then be borrowed. */
    @Test
    fun cancelHoldFreesTheBook() {
        sheetOf("A Library Book").second.findViewById<View>(R.id.btn_primary).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cancel_hold_success) }
        assertEquals("Borrow", sheetOf("A Library Book").second.text(R.id.btn_primary))
    }

    /** A hold that is ready says so; borrowing it downloads the loan, which tells its end and is stored with it. */
    @Test
    fun readyHoldIsBorrowedAndDownloaded() {
        main()
        val sheet = sheetOf("A Library Book", "opds2/sheet.json").second
        sheet.findViewById<View>(R.id.btn_primary).performClick()
        assertEquals("Your hold is available now. Borrow it before $UNTIL.", sheet.text(R.id.tv_status))
        status(sheet, "The loan is in your library. It ends on $UNTIL.")
        val loan = poll { stored().singleOrNull() }
        assertEquals(listOf("urn:lanredor:book:3", UNTIL), listOf(loan.identifier, TimeFormatter.formatDate(loan.expires!!)))
    }

    /** An unavailable book's "Place a hold" asks the catalog, whose answer puts the user in the queue. */
    @Test
    fun placingAHoldShowsTheQueue() {
        val sheet = sheetOf("A Wanted Book", "opds2/sheet.json").second
        assertEquals("Place a hold", sheet.text(R.id.btn_primary))
        sheet.findViewById<View>(R.id.btn_primary).performClick()
        status(sheet, "You are in the hold queue.\nUntil $UNTIL\nPosition 2 of 4")
    }

    /** Holds a download at its first share below 1.0 until [shown], so the sheet can show it. */
    class HeldDownload {
        val progress = mutableListOf<Double>()
        val shown = CountDownLatch(1)

        @Subscribe
        fun onProgress(model: DownloadModel) {
            progress.add(model.progress!!)
            if (model.progress!! < 1.0) shown.await(15, TimeUnit.SECONDS)
        }
    }

    /** The sheet shows a download's progress as the bytes arrive; the finished download is imported and opens in the reader, then and later. */
    @Test
    fun downloadShowsProgressImportsAndOpens() {
        // The server's EPUB made of many buffers: random bytes beside its chapter.
        server.stop()
        val root = Files.createTempDirectory("catalog").toFile().also { File("stubs/catalog").copyRecursively(it) }
        File(root, "epub/OEBPS/noise.bin").writeBytes(Random(1).nextBytes(200_000))
        server = CatalogServer(root = root).start()
        main()
        val sheet = sheetOf("A Small Book").second
        val held = HeldDownload().also { EventBus.getDefault().register(it) }
        sheet.findViewById<View>(R.id.btn_primary).performClick()
        assertEquals("Loading…", sheet.text(R.id.tv_status))
        waitFor { sheet.text(R.id.tv_status)!!.matches(Regex("Downloading [1-9]\\d?% Done")) }
        held.shown.countDown()
        status(sheet, "The publication is in your library.")
        EventBus.getDefault().unregister(held)
        assertTrue(held.progress.toString(), held.progress.first() in 0.01..0.99 && held.progress.last() == 1.0)
        val book = poll { stored().singleOrNull() }
        assertTrue(File(book.href).isFile)
        for (open in listOf(poll { sheet.findViewById<View>(R.id.btn_action).takeIf { it.isShown } }, sheetOf("A Small Book").second.findViewById(R.id.btn_primary))) {
            assertEquals("Read", (open as TextView).text.toString())
            open.performClick()
            assertEquals(EpubActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    /** A link the catalog doesn't have: the sheet and a message say the download failed, and nothing is stored. */
    @Test
    fun failedDownloadSaysSo() {
        main()
        val sheet = sheetOf("A Lost Book", "opds2/sheet.json").second
        sheet.findViewById<View>(R.id.btn_primary).performClick()
        status(sheet, "Download failed")
        assertEquals("Download failed: Not found on the server.", ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
    }

    /** An LCP licence is fetched, and the publication it links to is downloaded and stored as the catalog's book. */
    @Test
    fun lcpLicenceImportsItsPublication() {
        main()
        val sheet = sheetOf("A Licensed Book", "opds2/sheet.json").second
        sheet.findViewById<View>(R.id.btn_primary).performClick()
        status(sheet, "The publication is in your library.")
        val book = poll { stored().singleOrNull() }
        assertEquals(listOf("urn:lanredor:book:5", "A Licensed Book"), listOf(book.identifier, book.title))
        assertTrue(File(book.href).isFile)
    }

    /**
     * A licence link without its passphrase asks for it: a cancelled prompt imports nothing, a submitted one the book.
     * The screen restored from its saved state drops the prompt, which has lost its caller.
     */
    @Test
    fun lcpPassphrasePromptCancelledThenSubmitted() {
        main()
        for (submit in listOf(false, true)) {
            val (detail, sheet) = sheetOf("A Protected Book", "opds2/sheet.json")
            sheet.findViewById<View>(R.id.btn_primary).performClick()
            val prompt = poll { detail.supportFragmentManager.findFragmentByTag("lcpAuthentication") as? LcpAuthenticationDialog }
            val view = poll { prompt.view }
            if (submit) {
                view.findViewById<EditText>(R.id.passphrase_input).setText("secret")
                view.findViewById<View>(R.id.submit_button).performClick()
            } else {
                val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(detail, it) }
                val restored = Robolectric.buildActivity(detail.javaClass, detail.intent).setup(state).get()
                waitFor { restored.supportFragmentManager.findFragmentByTag("lcpAuthentication") == null }
                prompt.dismissAllowingStateLoss()
            }
            status(sheet, if (submit) "The publication is in your library." else "Download failed")
            settle()
            assertEquals(if (submit) listOf("urn:lanredor:book:8") else emptyList(), stored().map { it.identifier })
        }
    }

    /** A sample is downloaded from the second button and then read from it; the buy button keeps its price. */
    @Test
    fun sampleIsDownloadedThenOpened() {
        main()
        val sheet = sheetOf("A Sampled Book", "opds2/sheet.json").second
        assertEquals(listOf("A Sampled Book", "Ben Author", "$2.99", "Download"), texts(sheet))
        sheet.findViewById<View>(R.id.btn_secondary).performClick()
        assertTrue(poll { stored().singleOrNull() }.sample)
        val open = sheetOf("A Sampled Book", "opds2/sheet.json").second
        assertEquals(listOf("A Sampled Book", "Ben Author", "$2.99", "Read sample"), texts(open))
        open.findViewById<View>(R.id.btn_secondary).performClick()
        assertEquals(EpubActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Home's row of [title] among the local books, when shown. */
    private fun homeRow(main: MainActivity, title: String): View? = main.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_title)?.text == title }
    }

    /** A catalog's book on Home opens its local sheet, which offers the book's collection and subjects; Delete removes the book. */
    @Test
    @Config(qualifiers = "h2000dp") // the local books on screen
    fun homeBookSheetOffersItsCollectionsAndSubjectsAndDeletes() {
        val main = main()
        sheetOf("A Small Book").second.findViewById<View>(R.id.btn_primary).performClick()
        val book = poll { stored().singleOrNull() }
        fun sheet(): View {
            poll { homeRow(main, "A Small Book") }.performClick()
            settle()
            return (main.supportFragmentManager.findFragmentByTag("Dialog") as BookInfoBottomSheetDialogFragment).requireView()
        }
        for ((button, names) in listOf(R.id.btn_edit_collections to listOf("Stand-in Picks"), R.id.btn_edit_categories to listOf("Fiction", "Travel"))) {
            sheet().findViewById<View>(button).performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(texts(dialog.window!!.decorView).containsAll(names))
            assertTrue(names.indices.all { dialog.isItemChecked(it) })
            dialog.dismiss()
        }
        sheet().findViewById<View>(R.id.btn_edit_categories).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply { uncheckItems(intArrayOf(1)) }.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Categories saved" }
        assertEquals(listOf("Fiction"), runBlocking { db.publicationSubjectDao().getSubjects(book.id).first() }.map { it.name })
        sheet().findViewById<View>(R.id.btn_delete).performClick()
        waitFor { stored().isEmpty() && homeRow(main, "A Small Book") == null }
        assertFalse(File(book.href).exists())
    }

    /** Offloading drops the file and keeps the entry with its link; downloading again fetches the package back. */
    @Test
    fun localSheetOffloadsThenDownloadsAgain() {
        val main = main()
        val book = storeBook()
        var sheet = localSheet(main, book)
        assertEquals("Offload", sheet.text(R.id.btn_swapVersionTitle))
        sheet.findViewById<View>(R.id.btn_swapVersion).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.offloaded_successfully) }
        val offloaded = stored().single()
        assertEquals(listOf(PublicationVersion.MANIFEST, book.link), listOf(offloaded.version, offloaded.href))
        assertFalse(File(book.href).exists())
        sheet = localSheet(main, offloaded)
        assertEquals("Download", sheet.text(R.id.btn_swapVersionTitle))
        sheet.findViewById<View>(R.id.btn_swapVersion).performClick()
        val downloaded = poll { stored().single().takeIf { it.version == PublicationVersion.PACKAGE } }
        assertTrue(File(downloaded.href).isFile)
    }

    private companion object {
        val UNTIL: String = TimeFormatter.formatDate(Date.from(Instant.parse("2030-01-31T00:00:00Z")))
    }
}
