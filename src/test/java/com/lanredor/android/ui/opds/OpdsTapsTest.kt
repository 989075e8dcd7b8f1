/*
 * Taps texts on OPDS feeds, the search screen, the main screen and the user profile, and reduces
 * each intent it starts to a short string. tap does the reducing: it clears intents started
 * earlier, clicks, takes the next started intent, and gives its "link" href or else its
 * publication title, followed by any authenticationIdentifier, with the server address removed.
 * Tests then compare these strings in tap order. The screen qualifiers keep every row laid out so
 * that click can reach it.
 */
package com.lanredor.android.ui.opds

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.SearchActivity
import com.lanredor.android.ui.opds.auth.AuthenticationCredentials
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.android.ui.setting.UserProfileActivity
import com.lanredor.android.widgets.SearchFragmentHost
import com.lanredor.server.CatalogServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.extensions.getPublicationOrNull
import org.readium.r2.shared.publication.Link
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The taps that open another screen: on OPDS feeds, search, the detail page, home, the catalogs and the profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp") // every row on screen
class OpdsTapsTest : ServerTest() {

    /**
     * The auth document's URL, used both to tie an account to a catalog and as the key for saved
     * credentials.
     */
    private val auth get() = server.baseUrl + "auth.json"

    /** Taps each text in [activity] and tells what each opened: the link's path (and its account), else the publication's title. */
    private fun tap(activity: Activity, vararg texts: String): List<String> = texts.map {
        // Empties the started-intent queue, so nextStarted below returns this tap's intent rather
        // than one left from the screen's start or an earlier tap.
        while (shadowOf(app).nextStartedActivity != null) continue
        click(activity, it)
        val started = nextStarted()
        // For example, a link to server.baseUrl + "opds2/shelf.json" with an identifier of
        // server.baseUrl + "auth.json" gives "opds2/shelf.json auth.json", because replace strips
        // the base from both parts.
        listOfNotNull(started.getParcelableExtra<Link>("link")?.href ?: started.getPublicationOrNull(activity)?.metadata?.title,
            started.getStringExtra("authenticationIdentifier")).joinToString(" ").replace(server.baseUrl, "")
    }

    /** A feed's publication, group title, its More and a chip open their links; search finds a book whose page opens more. */
    @Test
    fun feedSearchAndDetailTapsOpenTheirScreens() {
        val home = show<OPDSActivity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/home.json"))
        // The group title "New" and its "More" both lead to books.json, while "My shelf" also
        // carries its account.
        assertEquals(listOf("opds2/publication.json", "opds2/books.json", "opds2/books.json", "opds2/shelf.json auth.json"),
            tap(home, "A Small Book", "New", "More", "My shelf"))

        val lookup = show<OPDSActivity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/lookup.json"))
        waitFor { "All books" in texts(lookup) }
        shadowOf(lookup).clickMenuItem(R.id.menu_search)
        val started = nextStarted()
        // The search link is handed over with its {?query} template still unexpanded.
        assertEquals(server.baseUrl + "opds2/publication.json{?query}", started.getParcelableExtra<Link>(SearchActivity.EXTRA_SEARCH_LINK)!!.href)
        val search = show<SearchActivity>(started)
        val field = search.findViewById<EditText>(R.id.edt_search)
        field.setText("small")
        // Submits through the editor action, the way the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { texts(search).containsAll(listOf("small", "A Small Book", "A one-chapter book to open.")) }
        assertEquals(listOf("A Priced Book", "opds2/books.json", "opds2/books.json"), tap(search, "A Priced Book", "More", "More like this"))
        // Tapping the query text shown in the results brings back the search field, with
        // SearchFragmentHost in the container.
        click(search, "small")
        assertTrue(field.isShown && search.supportFragmentManager.findFragmentById(R.id.container) is SearchFragmentHost)
    }

    /** Home's publications, a catalog of known type (with its account) and the profile's shelf open the OPDS screen. */
    @Test
    fun homeCatalogAndProfileTapsOpenOpds() {
        val database = CantookDatabase.getInstance(app)
        runBlocking {
            val id = database.catalogDao().insert(Catalog(0, null, null, "Stand-in", server.baseUrl + "opds2/home.json",
                "application/opds+json", null, null, null, null))
            // The id returned by the insert becomes the account's catalog reference, narrowed with
            // toInt.
            database.authenticationDao().insertAuthentication(Authentication(0, auth, "Stand-in Library", CatalogServer.AUTH_TYPE, id.toInt()))
        }
        // Saving credentials under the same auth URL means the home shelf is already signed in
        // when the main screen opens.
        AuthenticationCredentialsDao(app).saveCredentials(AuthenticationCredentials.Basic(CatalogServer.USER, CatalogServer.PASSWORD), auth)
        val main = show<MainActivity>(Intent(app, MainActivity::class.java))
        waitFor { "A Priced Book" in texts(main) } // the featured feed, above the shelf
        // The first book opens its publication link, while the second tap's intent has no link
        // extra, so its publication title is reported instead.
        assertEquals(listOf("opds2/publication.json", "A Priced Book"), tap(main, "A Small Book", "A Priced Book"))
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_catalogs
        assertEquals(listOf("opds2/home.json auth.json"), tap(main, "Stand-in"))

        // A bare AppCompatActivity serves only as the caller for UserProfileActivity.start, and
        // the intent it starts is then shown.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The auth document is fetched directly from the server and parsed; !! fails the test if
        // parsing returns null.
        UserProfileActivity.start(host, AuthenticationDocument.fromBytes(URL(auth).readBytes())!!, "Ada's library")
        val profile = show<UserProfileActivity>(nextStarted())
        assertEquals(listOf("A Small Book", "opds2/shelf.json"), tap(profile, "A Small Book", "More"))
    }
}
