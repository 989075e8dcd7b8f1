/*
 * Starts a local catalog server, fetches seven feeds from it over HTTP, parses each with the OPDS
 * 2 or OPDS 1 parser chosen by its file suffix, and checks the four type flags of each parsed
 * result. The flags are read in one fixed order through a local helper, so each feed's expectation
 * is a single list of four booleans. A second check counts the catalogs in the manifests of two
 * single-publication feeds. The server is stopped in a finally block, whether or not an assertion
 * fails.
 */
package com.lanredor.android.utils.opds

import com.lanredor.android.utils.opds.extensions.catalogs
import com.lanredor.android.utils.opds.extensions.isCatalogsType
import com.lanredor.android.utils.opds.extensions.isMultiType
import com.lanredor.android.utils.opds.extensions.isPublicationDetailType
import com.lanredor.android.utils.opds.extensions.isPublicationsType
import com.lanredor.server.CatalogServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.opds.OPDS1Parser
import org.readium.r2.opds.OPDS2Parser
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.http.HttpRequest
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseDataTest {

    /**
     * Multi, publications, detail, catalogs: this order is the order of every expected list below,
     * so reordering it breaks the map comparison.
     */
    private fun ParseData.types() =
        listOf(isMultiType(), isPublicationsType(), isPublicationDetailType(), isCatalogsType())

    @Test
    fun feedsFromTheCatalogServerAreTyped() {
        // Port 0 is passed, so every URL is built from the server's baseUrl rather than a fixed
        // port.
        val server = CatalogServer(port = 0).start()
        try {
            val parsed = listOf(
                "opds2/home.json", "opds2/books.json", "opds2/publication.json", "opds2/catalogs.json",
                "opds1/root.xml", "opds1/books.xml", "opds1/loan.xml"
            ).associateWith { path ->
                val url = server.baseUrl + path
                val body = runBlocking { DefaultHttpClient().fetch(HttpRequest(url)).getOrThrow().body }
                // A .json suffix picks the OPDS 2 parser; any other path goes to OPDS 1.
                if (path.endsWith(".json")) OPDS2Parser.parse(body, URL(url)) else OPDS1Parser.parse(body, URL(url))
            }
            // multi, publications, detail, catalogs. OPDS 1 books.xml groups its entries in a collection,
            // so its publications don't make it a publications feed; a registry is also a publication without feed.
            assertEquals(
                mapOf(
                    "opds2/home.json" to listOf(true, false, false, false),
                    "opds2/books.json" to listOf(false, true, false, false),
                    "opds2/publication.json" to listOf(false, false, true, false),
                    "opds2/catalogs.json" to listOf(false, false, true, true),
                    "opds1/root.xml" to listOf(true, false, false, false),
                    "opds1/books.xml" to listOf(true, false, false, false),
                    "opds1/loan.xml" to listOf(false, false, true, false)
                ),
                parsed.mapValues { it.value.types() }
            )
            // The !! relies on both feeds carrying a publication, which their detail flag above
            // already checks; catalogs.json yields 2 catalogs and publication.json 0.
            assertEquals(listOf(2, 0), listOf("opds2/catalogs.json", "opds2/publication.json")
                .map { parsed.getValue(it).publication!!.manifest.catalogs().size })
        } finally {
            server.stop()
        }
    }
}
