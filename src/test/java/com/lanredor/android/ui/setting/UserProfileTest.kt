/*
 * Drives the account detail, user profile and catalog profile screens against the test server's
 * protected shelf and profile. Before each test, loadDocument reads the server's authentication
 * document. Each test then registers an account, starts a screen from a fresh host activity and
 * builds the started intent. The user profile test adds history and wishlist links so that one
 * block comes back empty and one fails. The last test runs three failing setups in one method,
 * with forget clearing the account and credentials between them.
 */
package com.lanredor.android.ui.setting

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.catalogs.CatalogProfileActivity
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Link
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** A library account's shelf and profile screens, on the stand-in server's guarded shelf and profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class UserProfileTest : ServerTest() {

    private lateinit var document: AuthenticationDocument
    private val credentials get() = AuthenticationCredentialsDao(app)
    private val dao get() = CantookDatabase.getInstance(app).authenticationDao()
    /**
     * A new AppCompatActivity each time it is read. It only serves as the context that starts the
     * screen under test.
     */
    private val host get() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Before
    fun loadDocument() {
        // fromBytes may return null, and the !! then fails setup before any test runs.
        document = AuthenticationDocument.fromBytes(URL(server.baseUrl + "auth.json").readBytes())!!
    }

    /** Account detail: the bookshelf row opens the library's shelf, which shows its book. */
    @Test
    fun accountDetailOpensShelf() {
        AccountManageDetailActivity.start(host, account("Ada's card"))
        // start only starts an intent. The test builds the resulting activity itself from
        // nextStarted.
        val detail = show<AccountManageDetailActivity>(nextStarted())
        val row = detail.findViewById<View>(R.id.ll_bookshelf)
        waitFor { row.isShown }
        row.performClick()
        val shelf = show<Activity>(nextStarted())
        waitFor { "A Small Book" in texts(shelf) }
    }

    /** Profile header, then the shelf (books), history (empty) and wishlist (failed) blocks; retry, refresh, remove. */
    @Test
    fun profileShowsBlocksRefreshesAndRemoves() {
        account("Ada's card")
        // Builds an OPDS link with the given relation. The search query returns no books and the
        // missing feed fails to load.
        fun link(rel: String, path: String) = Link(server.baseUrl + path, "application/opds+json", rels = setOf("http://opds-spec.org/$rel"))
        val links = document.links + link("history", "search?query=none") + link("wishlist", "opds2/missing.json")
        UserProfileActivity.start(host, document.copy(links = links), "Ada's library")
        val profile = show<UserProfileActivity>(nextStarted())
        // The order matters. The filter later keeps only these texts, in screen order, so the
        // blocks must appear as listed with the header first.
        val expected = listOf("Ada's library", "Ada Reader", "reader@example.org", "4 of 5 available", "2 of 3 available",
            "My shelf", "A Small Book", "Search: none", "No books here.", "Wishlist", "Loading failed. Tap to retry.")
        // The screen counts as loaded once all expected texts are present and no block still shows
        // Loading….
        val loaded = { poll { texts(profile).takeIf { it.containsAll(expected) && "Loading…" !in it } } }
        loaded()
        val menu = profile.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.menu_disconnect).isVisible && menu.findItem(R.id.menu_remove).isVisible)
        // Retrying the failed wishlist must leave the same texts in the same order. It fails
        // again, and no text may appear twice.
        click(profile, "Loading failed. Tap to retry.")
        settle()
        assertEquals(expected, loaded().filter { it in expected })
        // A refresh must not add a second copy of any block either.
        profile.onRefresh()
        settle()
        assertEquals(expected, loaded().filter { it in expected })

        // Remove must delete both the credentials and the account row, and close the screen.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.menu_remove))
        waitFor { profile.isFinishing }
        assertNull(credentials.findCredentials(document.id))
        assertNull(runBlocking { dao.getAuthenticationById(document.id) })
    }

    /** Two refreshes in a row, on a history whose groups have their own links: each group shows once. */
    @Test
    fun refreshesInARowShowEachGroupOnce() {
        account("Ada's card")
        val history = Link(server.baseUrl + "opds2/home.json", "application/opds+json", rels = setOf("http://opds-spec.org/history"))
        UserProfileActivity.start(host, document.copy(links = document.links + history), "Ada's library")
        val profile = show<UserProfileActivity>(nextStarted())
        // Two refreshes back to back, without waiting in between. home.json's group New must still
        // appear exactly once.
        profile.onRefresh()
        profile.onRefresh()
        settle()
        assertEquals(listOf("New"), poll { texts(profile).takeIf { "New" in it && "Loading…" !in it } }.filter { it == "New" })
    }

    /** Catalog profile: name, email, holds and loans; disconnect hides itself, remove closes the screen. */
    @Test
    fun catalogProfileShowsDisconnectsAndRemoves() {
        account("Ada's card")
        CatalogProfileActivity.start(host, document, "Ada's card")
        val profile = show<CatalogProfileActivity>(nextStarted())
        // The name fills in once the profile has loaded, and the other texts are checked only
        // after that.
        waitFor { profile.findViewById<TextView>(R.id.tv_name).text == "Ada Reader" }
        assertTrue(texts(profile).containsAll(listOf("Ada's card", "reader@example.org", "2 of 3 available", "4 of 5 available")))
        val disconnect = profile.findViewById<View>(R.id.tv_disconnect)
        disconnect.performClick()
        // Disconnect hides its own view once the credentials have been deleted.
        waitFor { !disconnect.isShown }
        assertNull(credentials.findCredentials(document.id))
        profile.findViewById<View>(R.id.tv_remove).performClick()
        waitFor { profile.isFinishing }
        assertNull(runBlocking { dao.getAuthenticationById(document.id) })
    }

    /** The profile fails with a toast when not signed in, without an account, or without a profile link. */
    @Test
    fun profileFailsWithoutSignInAccountOrLink() {
        // There are three cases: an account stored but signed out; no account at all, where null
        // skips account(); and a signed-in account whose document has no links.
        for ((signedIn, links) in listOf(false to document.links, null to document.links, true to emptyList())) {
            ShadowToast.reset()
            signedIn?.let { account("Ada's card", signedIn = it) }
            CatalogProfileActivity.start(host, document.copy(links = links), "Ada's card")
            val profile = show<CatalogProfileActivity>(nextStarted())
            // Every case must end in the same toast, with the reader's name never shown.
            waitFor { ShadowToast.getTextOfLatestToast() == "The catalog could not be read." }
            assertFalse("Ada Reader" in texts(profile))
            forget()
        }
    }

    /** Forgets the account and its credentials between cases. */
    private fun forget() {
        credentials.deleteCredentials(document.id)
        // The row is deleted only if one exists, so the case without an account is handled too.
        runBlocking { dao.getAuthenticationById(document.id)?.let { dao.delete(it) } }
    }
}
