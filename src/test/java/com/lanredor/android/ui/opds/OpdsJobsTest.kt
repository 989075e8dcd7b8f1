/*
 * Opens OPDSActivity, SearchActivity and the catalog registry under Robolectric, on feeds from the
 * ServerTest server or from CatalogServer instances started on temporary folders. The tests check
 * both what the screens show and what they change. Most go through the private texts(activity,
 * text), which first waits for a marker text and then returns every visible text, so the marker is
 * the one item known to have loaded. Changes made by a screen are checked by reading the server's
 * feed again over URL, or through the catalog DAO. Tests that start their own CatalogServer stop
 * it either before their final assertion or in a finally block.
 */
package com.lanredor.android.ui.opds

import com.lanredor.android.ServerTest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.SearchActivity
import com.lanredor.android.ui.search.SearchResultFragment
import com.lanredor.server.CatalogServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.readium.r2.shared.publication.Link
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OpdsJobsTest : ServerTest() {

    /** The OPDS 2 home feed shows its navigation and groups; books.json its publications. */
    @Test
    fun feedsShowNavigationGroupsAndPublications() {
        // The marker is a publication, so the check runs only once the groups below the navigation
        // have loaded.
        val home = texts(show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/home.json")), "A Small Book")
        assertTrue(home.toString(), home.containsAll(listOf("All books", "My shelf", "Browse", "Fiction", "New")))
        val books = texts(show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/books.json")), "A Library Book")
        assertTrue(books.toString(), books.containsAll(listOf("A Small Book", "A Priced Book")))
    }

    /** Scrolled down and back up, each of ten navigation rows shows only its own links. */
    @Test
    fun navigationRowsKeepTheirOwnLinksAfterScrolling() {
        val root = Files.createTempDirectory("catalog").toFile()
        // Ten groups, each titled "Row n" with two links, "Link n A" and "Link n B".
        val groups = (1..10).joinToString(",") { """{"metadata": {"title": "Row $it"}, "navigation": [
            {"href": "{base}a$it", "title": "Link $it A", "type": "application/opds+json"}, {"href": "{base}b$it", "title": "Link $it B", "type": "application/opds+json"}]}""" }
        File(root, "rows.json").writeText("""{"metadata": {"title": "Rows"}, "groups": [$groups]}""")
        val rows = CatalogServer(root = root).start()
        val activity = show<Activity>(OPDSActivity.intentForUrl(app, rows.baseUrl + "rows.json"))
        poll { find(activity.window.decorView, "Link 1 A") }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls to the last group and then back to the first, settling after each move so that
        // rows are rebound.
        for (position in listOf(9, 0)) {
            list.scrollToPosition(position)
            settle()
        }
        // Stopped once the list has loaded; the checks below read only views.
        rows.stop()
        val shown = (0 until list.childCount).map { texts(list.getChildAt(it)) }
        // For a child whose first text is "Row 3", the rest must be exactly ["Link 3 A", "Link 3
        // B"], so a row left with another row's links fails. size > 1 stops an empty or one-row
        // list from passing.
        assertTrue(shown.toString(), shown.size > 1 && shown.all { it.drop(1) == listOf("A", "B").map { x -> it[0].replace("Row", "Link") + " " + x } })
    }

    /** The detail page shows the book and its related blocks; the wishlist entry adds, then removes it. */
    @Test
    fun detailShowsRelatedBlocksAndWishlistAddsThenRemoves() {
        val activity = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/publication.json"))
        val shown = texts(activity, "A Priced Book")
        assertTrue(shown.toString(), shown.containsAll(listOf("A Small Book", "A one-chapter book to open.", "Small Books")))
        // Its view built again (detached, then attached) shows each block once.
        val rows = { settle(); activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount }
        val before = rows()
        val fragments = (activity as FragmentActivity).supportFragmentManager
        val detail = fragments.findFragmentById(R.id.container)!!
        fragments.beginTransaction().detach(detail).commitNow()
        fragments.beginTransaction().attach(detail).commitNow()
        // Blocks added a second time when the view is rebuilt would raise the count after the
        // reattach.
        assertEquals(before, rows())
        // Two rounds on the same menu item: the first must leave the server reporting "present":
        // true, the second "present": false.
        for ((message, present) in listOf(R.string.add_to_wishlist_success to true, R.string.remove_from_wishlist_success to false)) {
            // Cleared so that the wait below sees this round's toast and not the previous one.
            ShadowToast.reset()
            shadowOf(activity).clickMenuItem(R.id.menu_wishlist)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            // The server's publication.json is fetched again to read the wishlist state it now
            // reports.
            assertTrue(URL(server.baseUrl + "opds2/publication.json").readText().contains("\"present\": $present"))
        }
    }

    /** Leaving a feed or a detail page while it loads leaves the app running. */
    @Test
    fun leavingPagesWhileTheyLoad() {
        for (path in listOf("opds2/publication.json", "opds2/home.json", "opds2/books.json")) {
            // Built without setup, so the callback can be registered before any fragment view
            // exists.
            val screen = Robolectric.buildActivity(OPDSActivity::class.java, OPDSActivity.intentForUrl(app, server.baseUrl + path))
            var left = false
            screen.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                    // On the first fragment view, the container is swapped for an empty Fragment
                    // while the page is still loading. left turns true only once the commit runs,
                    // and it also stops later views from triggering another swap.
                    if (!left) fm.beginTransaction().replace(R.id.container, Fragment()).runOnCommit { left = true }.commit()
                }
            }, false)
            screen.setup()
            waitFor { left }
            // Lets the abandoned load run on after its fragment is gone; with no assertion, the
            // test passes when nothing throws.
            settle()
        }
    }

    /** An empty query leaves the search screen as it is; a query shows the matching publications only, a failed one says why. */
    @Test
    fun searchIgnoresEmptyQueryAndShowsResults() {
        // A templated link whose {?query} is left for the search screen to expand; only {base} is
        // replaced here.
        val intent = Intent(app, SearchActivity::class.java)
            .putExtra(SearchActivity.EXTRA_SEARCH_LINK, Link("{base}search{?query}".replace("{base}", server.baseUrl), templated = true))
            .putExtra(SearchActivity.EXTRA_BASE_URL, server.baseUrl)
            .putExtra(SearchActivity.EXTRA_ACTION_TYPE, SearchActivity.ACTION_LINK)
        val search = show<SearchActivity>(intent)
        val before = texts(search)
        // A query of only spaces must leave the texts exactly as they were.
        search.startSearch("  ")
        assertEquals(before, texts(search))
        search.startSearch("small")
        val found = texts(search, "A Small Book")
        assertFalse(found.toString(), "A Priced Book" in found)
        // The same intent with only the search link changed, to a path the server does not serve.
        val failing = show<SearchActivity>(Intent(intent).putExtra(SearchActivity.EXTRA_SEARCH_LINK, Link(server.baseUrl + "missing{?query}", templated = true)))
        failing.startSearch("small")
        waitFor { ShadowToast.getTextOfLatestToast() == "Not found on the server." }
        // The bar must be GONE after a failed search, not merely invisible.
        assertEquals(View.GONE, failing.findViewById<View>(R.id.progressBar).visibility)
        // No search link here; with ACTION_FRAGMENT, the search is expected to end with a
        // SearchResultFragment in the container.
        val local = show<SearchActivity>(Intent(app, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_ACTION_TYPE, SearchActivity.ACTION_FRAGMENT))
        local.startSearch("small")
        waitFor { local.supportFragmentManager.findFragmentById(R.id.container) is SearchResultFragment }
        assertTrue(local.supportFragmentManager.findFragmentById(R.id.container) is SearchResultFragment)
    }

    /** A feed that fails to load hides the progress bar and tells the error. */
    @Test
    fun missingFeedShowsError() {
        val activity = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/missing.json"))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast() != null)
        // isShown is false for a view that is hidden itself or sits under a hidden parent.
        assertFalse(activity.findViewById<View>(R.id.progressBar).isShown)
    }

    /** A registry feed opens the registry; the checked catalog is stored and RESULT_OK ends both screens. */
    @Test
    fun registryAddsCheckedCatalog() {
        val opds = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/catalogs.json"))
        // The registry is started for a result; peek leaves the entry in the queue so that the
        // next line can take it.
        waitFor { shadowOf(opds).peekNextStartedActivityForResult() != null }
        val started = shadowOf(opds).nextStartedActivityForResult
        val registry = show<Activity>(started.intent)
        texts(registry, "Stand-in Catalog 2")
        // Tapping the catalog's name checks it, and btn_add then acts on the checked entries.
        find(registry.window.decorView, "Stand-in Catalog 2")!!.performClick()
        registry.findViewById<View>(R.id.btn_add).performClick()
        waitFor { registry.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(registry).resultCode)
        val catalogs = runBlocking { CantookDatabase.getInstance(app).catalogDao().getAll().first() }
        // Only hrefs on this server are compared, so catalogs stored in any other way do not
        // affect the result.
        assertEquals(listOf(server.baseUrl + "opds2/home.json"), catalogs.map { it.href }.filter { it.startsWith(server.baseUrl) })
        // The registry's result is handed back by hand, and RESULT_OK must make the feed screen
        // finish as well.
        shadowOf(opds).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(opds.isFinishing)
    }

    /** A book on hold, opened from the feed, shows "Cancel hold"; the DELETE cancels it and ends the screen. */
    @Test
    fun holdCancelFromFeed() {
        val books = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/books.json"))
        texts(books, "A Library Book")
        var row: View = find(books.window.decorView, "A Library Book")!!
        // The title view has no click listener itself, so the loop climbs to the parent that opens
        // the detail screen.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val detail = show<Activity>(shadowOf(app).nextStartedActivity)
        texts(detail, app.getString(R.string.cancel_hold))
        find(detail.window.decorView, app.getString(R.string.cancel_hold))!!.performClick()
        waitFor { detail.isFinishing }
        assertEquals(app.getString(R.string.cancel_hold_success), ShadowToast.getTextOfLatestToast())
        // Reading books.json again shows the book's state as the server now reports it.
        assertTrue(URL(server.baseUrl + "opds2/books.json").readText().contains("\"state\": \"available\""))
    }

    /** The home feed's facets list "group: choice (count)"; a choice opens its link. */
    @Test
    fun facetOpensItsLink() {
        val home = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/home.json"))
        texts(home, "A Small Book")
        shadowOf(home).clickMenuItem(R.id.action_filter)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 1 of the dialog's list, in the form "group: choice (count)".
        assertEquals("Show: Small books (1)", list.adapter.getItem(1))
        // With position 1, performItemClick picks the same facet checked above.
        list.performItemClick(null, 1, 1)
        val link = shadowOf(app).nextStartedActivity.getParcelableExtra<Link>("link")
        assertEquals(server.baseUrl + "search?query=small", link!!.href)
    }

    /** A publications feed pages through its "next" links, and stops at a page naming itself. */
    @Test
    fun publicationsFeedPagesThroughNextLinks() {
        val root = Files.createTempDirectory("feeds").toFile()
        // Page 1 points to page 2 and page 2 points to itself, so the paging must stop at page 2
        // rather than load it again.
        for ((page, next) in listOf(1 to 2, 2 to 2)) {
            File(root, "p$page.json").writeText("""{"metadata": {"title": "Page $page"}, "links": [{"rel": "next",
                "href": "{base}p$next.json", "type": "application/opds+json"}], "publications": [{"metadata":
                {"title": "Book $page"}, "links": [{"rel": "self", "href": "{base}b$page", "type": "application/opds-publication+json"}]}]}""")
        }
        val paged = CatalogServer(root = root).start()
        try {
            val shown = texts(show<Activity>(OPDSActivity.intentForUrl(app, paged.baseUrl + "p1.json")), "Book 2")
            // An exact match: a second load of page 2 would add another "Book 2", and page 2's own
            // title is not expected on screen.
            assertEquals(listOf("Page 1", "Book 1", "Book 2"), shown)
        } finally {
            paged.stop()
            root.deleteRecursively()
        }
    }

    /** Waits until [text] shows, then returns the visible texts. */
    private fun texts(activity: Activity, text: String? = null): List<String> {
        // With text null the wait passes at once, and the visible texts are returned as they are.
        waitFor { text == null || find(activity.window.decorView, text) != null }
        return texts(activity.window.decorView)
    }

}
