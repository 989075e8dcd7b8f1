/*
 * Drives MainActivity's catalogs tab under Robolectric against the `server` that ServerTest
 * provides, with catalog rows kept in the CantookDatabase catalog DAO. Each test first seeds rows,
 * either through insert or through the add dialog. It then opens the tab with openCatalogs, acts
 * on the first RecyclerView row returned by row, and checks the outcome through rowNames, the
 * latest toast, the next started intent or the DAO. openCatalogs must run before row or rowNames,
 * because the list view is only looked up after the catalogs item has been selected. Database
 * checks read the first emission of getAll() inside runBlocking.
 */
package com.lanredor.android.ui.catalogs

import com.lanredor.android.ServerTest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.setting.UserProfileActivity
import com.lanredor.server.CatalogServer
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The catalogs tab of the main screen, beside the stand-in catalog server. */
@RunWith(RobolectricTestRunner::class)
class CatalogsFragmentTest : ServerTest() {

    /**
     * A getter, so each use asks CantookDatabase.getInstance(app) for the DAO again instead of
     * keeping one from construction time.
     */
    private val dao get() = CantookDatabase.getInstance(app).catalogDao()

    /** Adding: each of the three mistakes is refused with its message; a valid entry is listed. */
    @Test
    fun addValidatesThenLists() {
        val main = openCatalogs()
        main.findViewById<View>(R.id.tv_add_a_url).performClick()
        // The latest shown dialog is taken to be the add dialog, so no other dialog may open
        // between the click and this cast.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val title = dialog.findViewById<EditText>(R.id.edt_title)
        val url = dialog.findViewById<EditText>(R.id.edt_url)
        // Each triple fills both fields, submits, and expects that exact toast with the dialog
        // still open. The fields keep their text between rounds, so the title still reads "Mine"
        // after the last round.
        for ((name, href, message) in listOf(
            Triple("", "x", "The name cannot be empty"),
            Triple("Mine", " ", "The URL cannot be empty"),
            Triple("Mine", "not a url", "This URL is not valid"))) {
            title.setText(name)
            url.setText(href)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        // Only the URL is replaced here; the title "Mine" left by the loop is what the list check
        // below expects.
        url.setText(server.baseUrl + "opds2/home.json")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // The row shows up asynchronously after the insert, so the list is polled rather than read
        // at once.
        waitFor { rowNames(main) == listOf("Mine") }
        assertEquals("Catalog added", ShadowToast.getTextOfLatestToast())
    }

    /** Opening an OPDS catalog of unknown type fetches it once, stores its type, opens the OPDS screen. */
    @Test
    fun openOpdsDetectsAndStoresType() {
        val href = server.baseUrl + "opds2/home.json"
        // The sixth argument is null, so no type is known and opening the row has to find one; the
        // check at the end reads the stored catalogType back.
        insert(Catalog(0, null, null, "Stand-in", href, null, null, null, null, null))
        val main = openCatalogs()
        waitFor { rowNames(main) == listOf("Stand-in") }
        row(main).performClick()
        val started = nextStarted()
        assertEquals(OPDSActivity::class.java.name, started.component?.className)
        // single() also fails if opening the catalog added a second row instead of updating this
        // one.
        assertEquals(Catalog.Type.OPDS2, runBlocking { dao.getAll().first().single().catalogType })
    }

    /** A catalog known to be HTML opens in the browser. */
    @Test
    fun openHtmlStartsBrowser() {
        // Here the sixth argument is "text/html", so the type counts as known and the click is
        // expected to produce an ACTION_VIEW intent on the href.
        insert(Catalog(0, null, null, "Site", server.baseUrl + "page", "text/html", null, null, null, null))
        val main = openCatalogs()
        waitFor { rowNames(main) == listOf("Site") }
        row(main).performClick()
        val started = nextStarted()
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(server.baseUrl + "page", started.dataString)
    }

    /** Deleting a row removes it from the screen and the database. */
    @Test
    fun deleteRemovesRow() {
        insert(Catalog(0, null, null, "Gone", server.baseUrl, null, null, null, null, null))
        val main = openCatalogs()
        waitFor { rowNames(main) == listOf("Gone") }
        // The delete control sits inside the row view, so it is found from the row and not from
        // the activity.
        row(main).findViewById<View>(R.id.tv_delete).performClick()
        waitFor { rowNames(main).isEmpty() }
        assertEquals("Catalog deleted", ShadowToast.getTextOfLatestToast())
        // Both the list and the table must end empty, since an empty screen alone could hide a row
        // that is still stored.
        assertTrue(runBlocking { dao.getAll().first() }.isEmpty())
    }

    /** Editing shows the row's values; the changed name is stored and shown. The libraries entry opens the configured feed. */
    @Test
    fun editUpdatesRowAndLibrariesOpenFeed() {
        insert(Catalog(0, null, null, "Old", server.baseUrl + "opds2/home.json", null, null, null, null, null))
        val main = openCatalogs()
        waitFor { rowNames(main) == listOf("Old") }
        row(main).findViewById<View>(R.id.tv_edit).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog opens prefilled with the row's href; only the title is changed below, so the
        // same URL is submitted again.
        assertEquals(server.baseUrl + "opds2/home.json", dialog.findViewById<EditText>(R.id.edt_url)!!.text.toString())
        dialog.findViewById<EditText>(R.id.edt_title)!!.setText("New")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { rowNames(main) == listOf("New") }
        assertEquals("Catalog updated", ShadowToast.getTextOfLatestToast())

        // tv_libraries belongs to the tab itself, not to a row; only the started class name is
        // checked.
        main.findViewById<View>(R.id.tv_libraries)!!.performClick()
        val started = nextStarted()
        assertEquals(OPDSActivity::class.java.name, started.component?.className)
    }

    /** Leaving the tab while an edit waits to be saved leaves the app running. */
    @Test
    fun leavingWhileSavingKeepsRunning() {
        insert(Catalog(0, null, null, "Old", server.baseUrl + "opds2/home.json", null, null, null, null, null))
        val main = openCatalogs()
        waitFor { rowNames(main) == listOf("Old") }
        // held signals that the transaction has begun, and release lets it end; a count of 1 makes
        // each latch a one-shot signal.
        val (held, release) = CountDownLatch(1) to CountDownLatch(1)
        // A second thread holds a database transaction open until release, so the edit submitted
        // below is left waiting to be saved.
        val writer = Thread { CantookDatabase.getInstance(app).runInTransaction { held.countDown(); release.await() } }.apply { start() }
        // Blocks until the transaction is really open; otherwise the save could finish before the
        // tab switch, and the waiting case would not be covered.
        held.await()
        row(main).findViewById<View>(R.id.tv_edit).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Selecting home takes the catalogs tab away while its save is still blocked.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        idle()
        // Only now does the transaction end, letting the pending save run after the tab is gone.
        // The test has no assertion, so it passes when nothing throws through join and settle.
        release.countDown()
        writer.join()
        settle()
    }

    /** A catalog whose server asks for a sign-in records its account: Account opens the profile, which signs in; then the catalog opens. */
    @Test
    fun catalogAskingForSignInGetsItsAccount() {
        val main = openCatalogs()
        main.findViewById<View>(R.id.tv_add_a_url).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.findViewById<EditText>(R.id.edt_title).setText("Shelf")
        dialog.findViewById<EditText>(R.id.edt_url).setText(server.baseUrl + "opds2/shelf.json")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { rowNames(main) == listOf("Shelf") }
        row(main).performClick()
        // The first tap fetches the feed, and the account control only becomes visible afterwards,
        // so the test waits for it before tapping.
        waitFor { row(main).findViewById<View>(R.id.tv_account)!!.isShown }
        row(main).findViewById<View>(R.id.tv_account)!!.performClick()
        val profile = nextStarted()
        assertEquals(UserProfileActivity::class.java.name, profile.component?.className)
        // Showing the profile leads to the login screen, which is taken from the next started
        // intent.
        show<Activity>(profile)
        val login = show<Activity>(nextStarted())
        login.findViewById<EditText>(R.id.login_input).setText(CatalogServer.USER)
        login.findViewById<EditText>(R.id.password_input).setText(CatalogServer.PASSWORD)
        login.findViewById<View>(R.id.submit_button).performClick()
        // Credentials are keyed by the auth document's URL, not by the feed's URL, so the wait
        // looks them up under auth.json.
        waitFor { AuthenticationCredentialsDao(app).findCredentials(server.baseUrl + "auth.json") != null }
        // A second tap on the same row, now with credentials saved, is expected to open the feed.
        row(main).performClick()
        val feed = show<Activity>(nextStarted())
        assertTrue(feed is OPDSActivity)
        // poll returns once a view with the book's title is found in the feed screen, which shows
        // that the feed content loaded.
        poll { find(feed.window.decorView, "A Small Book") }
    }

    /**
     * The insert runs inside runBlocking, so the row is stored before openCatalogs starts the
     * activity.
     */
    private fun insert(catalog: Catalog) = runBlocking { dao.insert(catalog) }

    private fun openCatalogs(): MainActivity {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // exists before it is used.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_catalogs
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerView) != null }
        // The main screen's own start (its permission request) is not what the tests look for.
        while (shadowOf(app).nextStartedActivity != null) continue
        return main
    }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * This is the first attached child, not adapter position 0; each test keeps a single catalog,
     * so the two agree.
     */
    private fun row(main: MainActivity): View = list(main).getChildAt(0)

    /**
     * Only attached child views are read, so rows scrolled off screen are left out; an empty list
     * yields an empty result.
     */
    private fun rowNames(main: MainActivity): List<String> = list(main).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
    }
}
