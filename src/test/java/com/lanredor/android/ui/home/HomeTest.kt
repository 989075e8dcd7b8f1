/*
 * Opens MainActivity on its home tab against the ServerTest server after seeding local
 * publications and accounts, then reads the screen as a flat list of texts. under finds a shelf by
 * its title and checks the single text right after it, which is how each shelf's state is told
 * apart. The tall screen qualifier keeps every shelf among the laid-out views that texts reads.
 */
package com.lanredor.android.ui.home

import android.content.Intent
import com.lanredor.android.ServerTest
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.auth.AuthenticationCredentials
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.server.CatalogServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home tab: the branding config's feeds, a shelf per stored account by its state, the local books. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row on screen
class HomeTest : ServerTest() {

    private val database get() = CantookDatabase.getInstance(app)
    private val credentials get() = AuthenticationCredentialsDao(app)

    /** The text shown after [title]: a shelf's first book or its status line. */
    private fun under(main: MainActivity, title: String, expected: String) =
        waitFor { texts(main).let { it.getOrNull(it.indexOf(title) + 1) == expected } }

    @Test
    fun homeShowsFeedShelfAndLocalBooks() {
        // A book stored only in the local database, so exactly one title on screen comes from no
        // feed.
        runBlocking { database.publicationDao().insert(MPublication(identifier = "urn:local", title = "A Local Book", href = "/none.epub", type = "application/epub+zip")) }
        account("Stand-in Library")
        val main = show<MainActivity>(Intent(app, MainActivity::class.java))
        under(main, "Featured", "More")
        under(main, "Stand-in Library", "More")
        waitFor { "A Local Book" in texts(main) }
        val shown = texts(main)
        // Keeps the texts starting with "A " other than the local book and takes the first three,
        // which are the feed books in screen order.
        assertEquals(listOf("A Small Book", "A Priced Book", "A Library Book"), shown.filter { it.startsWith("A ") && it != "A Local Book" }.take(3))
        // Two places past the shelf title: the first is its "More", already checked by under, and
        // the second is its first book.
        assertEquals("A Small Book", shown[shown.indexOf("Stand-in Library") + 2])
        click(main, "More")
        assertEquals(OPDSActivity::class.java.name, nextStarted().component!!.className)
    }

    /** Not signed in: a sign-in prompt, which signs in and loads when tapped; an empty shelf; a failing fetch. */
    @Test
    fun shelvesByState() {
        // Each account points at a different auth document, and each shelf is expected to land in
        // a different state.
        account("Stand-in Library", "auth.json", signedIn = false)
        account("Empty Library", "auth-empty.json", signedIn = true)
        account("Missing Library", "missing.json", signedIn = false)
        val main = show<MainActivity>(Intent(app, MainActivity::class.java))
        under(main, "Stand-in Library", "Sign in to see your books")
        under(main, "Empty Library", "No books here.")
        under(main, "Missing Library", "Loading failed. Tap to retry.")
        // Credentials are saved only after the prompt is shown, so the first render stays signed
        // out; the tap then loads using them.
        credentials.saveCredentials(AuthenticationCredentials.Basic(CatalogServer.USER, CatalogServer.PASSWORD), server.baseUrl + "auth.json")
        click(main, "Sign in to see your books")
        under(main, "Stand-in Library", "More")
        val shown = texts(main)
        assertEquals("A Small Book", shown[shown.indexOf("Stand-in Library") + 2])
    }
}
