/*
 * Exercises the OPDS extension functions and OPDSUtilities on links, metadata, properties and
 * publications built from inline JSON. It covers action titles, acquisition flags, media type
 * resolution, template parameters, schema.org fields, rights, link choice by role, cover choice,
 * price text and downloads. The last test starts a local CatalogServer so downloadTo can be
 * checked against a real successful response and a 404.
 */
package com.lanredor.android.utils.opds

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.utils.opds.extensions.MediaCategory
import com.lanredor.android.utils.opds.extensions.SchemaOrgType
import com.lanredor.android.utils.opds.extensions.actionTitle
import com.lanredor.android.utils.opds.extensions.actors
import com.lanredor.android.utils.opds.extensions.audiobookRights
import com.lanredor.android.utils.opds.extensions.countries
import com.lanredor.android.utils.opds.extensions.createDefault
import com.lanredor.android.utils.opds.extensions.downloadTo
import com.lanredor.android.utils.opds.extensions.filterByRelPrefix
import com.lanredor.android.utils.opds.extensions.findOpenLink
import com.lanredor.android.utils.opds.extensions.finalMediaType
import com.lanredor.android.utils.opds.extensions.firstWithMediaTypes
import com.lanredor.android.utils.opds.extensions.hashedPassphraseHex
import com.lanredor.android.utils.opds.extensions.isCancellable
import com.lanredor.android.utils.opds.extensions.isLcpAcquisition
import com.lanredor.android.utils.opds.extensions.isOpdsAcquisition
import com.lanredor.android.utils.opds.extensions.isOpdsBorrow
import com.lanredor.android.utils.opds.extensions.isPackagedPublication
import com.lanredor.android.utils.opds.extensions.isPresent
import com.lanredor.android.utils.opds.extensions.mainContributors
import com.lanredor.android.utils.opds.extensions.opdsProfile
import com.lanredor.android.utils.opds.extensions.parameters
import com.lanredor.android.utils.opds.extensions.productionCompanies
import com.lanredor.android.utils.opds.extensions.schemaOrgType
import com.lanredor.android.utils.opds.extensions.toDisplayString
import com.lanredor.server.CatalogServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.extensions.iso8601ToDate
import org.readium.r2.shared.opds.Price
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpdsExtensionsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Link.fromJSON can give null, and the !! makes a broken fixture fail the test at once.
     */
    private fun link(json: String) = Link.fromJSON(JSONObject(json))!!

    @Test
    fun linksTellTheirActionAndAcquisition() {
        // The title follows the media type alone: an audiobook manifest plays, a web publication
        // reads, and an EPUB downloads.
        assertEquals(listOf("Play", "Read", "Download"),
            listOf("application/audiobook+json", "application/webpub+json", "application/epub+zip")
                .map { Link("x", type = it).actionTitle(context) })

        // Its own type is text/html. Its indirectAcquisition list starts with an unparsable type
        // and then nests EPUB under an LCP license, and its properties mark it present.
        val buy = link("""{"href":"b","rel":"http://opds-spec.org/acquisition/buy","type":"text/html","properties":
            {"present":true,"indirectAcquisition":[{"type":"no type"},{"type":"application/vnd.readium.lcp.license.v1.0+json",
            "child":[{"type":"application/epub+zip"}]}]}}""")
        val lcp = Link("l", type = "application/vnd.readium.lcp.license.v1.0+json", rels = setOf("http://opds-spec.org/acquisition"))
        val borrow = Link("o", type = "application/pdf", rels = setOf("http://opds-spec.org/acquisition/borrow"))
        val self = Link("s", type = "application/vnd.readium.lcp.license.v1.0+json", rels = setOf("self"))
        val bare = Link("n", type = "application/pdf")
        val links = listOf(bare, buy, lcp, borrow, self)

        // An empty prefix matches every link that has a rel, so only the rel-less bare link drops
        // out. self does not start with the acquisition rel, so it is removed on the next line.
        assertEquals(listOf(buy, lcp, borrow, self), links.filterByRelPrefix(""))
        assertEquals(listOf(buy, lcp, borrow), links.filterByRelPrefix("http://opds-spec.org/acquisition"))
        // No link has the EPUB type itself, so the first link with an LCP license type wins, in
        // list order: lcp before self.
        assertEquals(lcp, links.firstWithMediaTypes(MediaType.EPUB, MediaType.LCP_LICENSE_DOCUMENT))
        // A nested child type wins over its parent; an unparsable type is skipped; no acquisition keeps the own type.
        assertEquals(listOf(MediaType.EPUB, MediaType.PDF), listOf(buy, bare).map { it.finalMediaType() })
        // buy is an acquisition and present, but it is not counted as LCP despite its nested
        // license. lcp is LCP and an acquisition. borrow is an acquisition, since its rel starts
        // with the acquisition rel, and a borrow. self is none of these.
        assertEquals(
            listOf(listOf(false, true, false, true), listOf(true, true, false, false), listOf(false, true, true, false),
                listOf(false, false, false, false)),
            listOf(buy, lcp, borrow, self).map { listOf(it.isLcpAcquisition, it.isOpdsAcquisition, it.isOpdsBorrow, it.isPresent) }
        )
    }

    @Test
    fun templatesAndMediaTypes() {
        // This is the LCP license Link, not the publication Link. parameters collects the {id}
        // placeholder and then the names in the {?name,device} expansion, in order.
        val template = org.readium.r2.lcp.license.model.components.Link("https://h/{id}/status{?name,device}", templated = true)
        assertEquals(listOf("id", "name", "device"), template.parameters())
        assertEquals("application/opds-profile+json", MediaType.opdsProfile().toString())
        // EPUB and an LCP-protected PDF count as packaged publications; a web publication manifest
        // and HTML do not.
        assertEquals(listOf(true, true, false, false),
            listOf(MediaType.EPUB, MediaType.LCP_PROTECTED_PDF, MediaType.READIUM_WEBPUB_MANIFEST, MediaType.HTML)
                .map { it.isPackagedPublication })
    }

    @Test
    fun mediaCategoriesHaveTitlesAndIcons() {
        // The order of values() fixes the order of the titles.
        assertEquals(listOf("E-book", "Audiobook", "Newspaper", "Periodical", "Movie"),
            MediaCategory.values().map { context.getString(it.titleId) })
        MediaCategory.values().forEach { assertNotNull(context.getDrawable(it.iconId)) }
        // Five categories share four icons, so two of them use the same drawable.
        assertEquals(4, MediaCategory.values().map { it.iconId }.distinct().size)
    }

    @Test
    fun metadataReadsSchemaOrgAndRights() {
        // The directors include an empty object, the actors mix an object with a bare string, and
        // the countries contain a non-string 3. The rights object has only a start.
        val movie = Metadata.fromJSON(JSONObject("""{"title":"M","@type":"http://schema.org/Movie","author":"Writer",
            "schema:director":[{},"Dee"],"schema:actor":[{"name":"Ann"},"Bo"],"schema:productionCompany":{"name":"Studio"},
            "schema:countryOfOrigin":["FR",3,"BE"],
            "http://www.feedbooks.com/audiobooks/rights":{"start":"2026-01-01T00:00:00Z"}}"""))!!
        assertEquals(SchemaOrgType.MOVIE, movie.schemaOrgType())
        // Only the named director counts; the empty one is dropped, and the author is not used
        // while a named director exists.
        assertEquals(listOf("Dee"), movie.mainContributors.map { it.name })
        assertEquals(listOf("Ann", "Bo"), movie.actors().map { it.name })
        assertEquals(listOf("Studio"), movie.productionCompanies().map { it.name })
        // The non-string 3 is skipped.
        assertEquals(listOf("FR", "BE"), movie.countries())
        val rights = movie.audiobookRights()!!
        assertEquals("2026-01-01T00:00:00Z".iso8601ToDate(), rights.start)
        // The JSON has no end, so the end is null.
        assertNull(rights.end)

        // Directors that are all empty fall back to the authors; a single country is a list; no rights, no type.
        val book = Metadata.fromJSON(JSONObject("""{"title":"B","@type":"http://schema.org/Thing","author":"Writer",
            "schema:director":[{},[]],"schema:countryOfOrigin":"FR"}"""))!!
        assertEquals(listOf("Writer"), book.mainContributors.map { it.name })
        assertEquals(listOf("FR"), book.countries())
        assertNull(book.audiobookRights())
        // A schema.org type outside the known ones maps to null.
        assertNull(book.schemaOrgType())
    }

    @Test
    fun propertiesReadActionsAndPassphrase() {
        // actions.cancellable sets isCancellable, and the stored passphrase string comes back as
        // lowercase hex.
        val properties = Properties.fromJSON(JSONObject("""{"actions":{"cancellable":true},"lcp_hashed_passphrase":"AQL/"}"""))
        assertEquals(true, properties.isCancellable)
        assertEquals("0102ff", properties.hashedPassphraseHex)
        // An empty Properties gives false and null.
        assertEquals(false, Properties().isCancellable)
        assertNull(Properties().hashedPassphraseHex)
    }

    /**
     * Builds a publication that has a title, the given links and the given images. Both JSON
     * fragments are spliced into the manifest text as they are.
     */
    private fun publication(links: String, images: String = "[]") =
        Publication(Manifest.fromJSON(JSONObject("""{"metadata":{"title":"T"},"links":$links,"images":$images}"""))!!)

    @Test
    fun linkUtilsPickLinksByRole() {
        // hold has a self EPUB, an alternate OPDS 1 entry, an HTML buy, an open-access EPUB and a
        // reserved borrow.
        val hold = publication("""[{"href":"s","rel":"self","type":"application/epub+zip"},
            {"href":"e","rel":"alternate","type":"application/atom+xml;type=entry;profile=opds-catalog"},
            {"href":"b","rel":"http://opds-spec.org/acquisition/buy","type":"text/html"},
            {"href":"o","rel":"http://opds-spec.org/acquisition/open-access","type":"application/epub+zip"},
            {"href":"w","rel":"http://opds-spec.org/acquisition/borrow","properties":{"availability":{"state":"reserved"}}}]""")
        // acs has an HTML buy with a single indirect acquisition type, and a borrow whose
        // availability is ready.
        val acs = publication("""[{"href":"a","rel":"http://opds-spec.org/acquisition/buy","type":"text/html",
            "properties":{"indirectAcquisition":[{"type":"application/vnd.adobe.adept+xml"}]}},
            {"href":"w","rel":"http://opds-spec.org/acquisition/borrow","properties":{"availability":{"state":"ready"}}}]""")
        // Opened only as an OPDS entry; a plain or open-access acquisition, not a buy; a reserved borrow is a hold.
        assertEquals(listOf("e", "o", null, null), listOf(hold.findOpenLink(), LinkUtils.getAcquisitionLink(hold),
            acs.findOpenLink(), LinkUtils.getAcquisitionLink(acs)).map { it?.href })
        // A reserved borrow counts as a hold; a ready one does not.
        assertEquals(listOf(true, false), listOf(hold, acs).map { LinkUtils.isOnHold(it) })
        // Only acs, whose buy link carries that indirect acquisition type, needs fulfillment.
        assertEquals(listOf(false, true), listOf(hold, acs).map { LinkUtils.needsAcsFulfillment(it) })
    }

    @Test
    fun opdsUtilitiesFindLinksByRule() {
        val utilities = OPDSUtilities.getInstance(context)
        val entry = "application/atom+xml;type=entry;profile=opds-catalog"
        // An HTML alternate page, which neither findSelfLink call picks.
        val page = Link("p", "text/html", rels = setOf("alternate"))
        // Self of any type, or an alternate OPDS 1 entry; search only as OPDS 2.
        assertEquals(listOf("s", "e", "2"), listOf(
            utilities.findSelfLink(listOf(page, Link("s", rels = setOf("self")))),
            utilities.findSelfLink(listOf(page, Link("e", entry, rels = setOf("alternate")))),
            utilities.findSearchLink(listOf(Link("1", "application/opensearchdescription+xml", rels = setOf("search")),
                Link("2", "application/opds+json", rels = setOf("search"))))
        ).map { it?.href })
        // An acquisition by rel or an OPDS 1 acquisition feed; a navigation feed or none is not.
        assertEquals(listOf(true, true, false, false), listOf(Link("a", rels = setOf("http://opds-spec.org/acquisition")),
            Link("f", "application/atom+xml;profile=opds-catalog;kind=acquisition"), Link("n", "application/atom+xml;profile=opds-catalog;kind=navigation"), null)
            .map { utilities.isAcquisition(it) })
        // Navigation: a titled related page, a titled author feed, titled HTML replies; never untitled or a book.
        assertEquals(listOf(true, true, true, false, false), listOf(Link("r", "text/html", title = "T", rels = setOf("related")),
            Link("a", "application/opds+json", title = "T", rels = setOf("author")), Link("c", "text/html", title = "T", rels = setOf("replies")),
            Link("r", "text/html", rels = setOf("related")), Link("b", "application/epub+zip", title = "T", rels = setOf("author")))
            .map { utilities.isNavigationLink(it) })
        // The detail's cover prefers the 260 wide image, the list's the first 110 wide one.
        val covers = publication("[]", """[{"href":"big","width":260},{"href":"s1","width":110},{"href":"s2","width":110}]""")
        // findCoverLink takes the 260-wide image even though narrower ones follow it. getCoverUrl
        // takes the first 110-wide image, s1 rather than s2.
        assertEquals(listOf("big", "s1"), listOf(utilities.findCoverLink(covers)?.href, utilities.getCoverUrl(covers)))
        // Names are joined by a bare comma with no space.
        assertEquals("A,B", utilities.joinContributorNames(listOf(Contributor(name = "A"), Contributor(name = "B"))))
        // An empty language list gives null, not an empty string.
        assertNull(utilities.getLanguageNames(context, emptyList()))
        // getLinkType returns 1 for an OPDS 1 entry, 2 for JSON and null for other types such as
        // EPUB.
        assertEquals(listOf(1, 2, null), listOf(MediaType.OPDS1_ENTRY, MediaType.JSON, MediaType.EPUB).map { utilities.getLinkType(it) })
    }

    /** Euros in German format, known symbols before the value, other codes after it. */
    @Test
    fun pricesShowInTheirCurrency() {
        assertEquals(listOf("4,99\u00a0€", "$4.99", "€4.99", "4.99 JPY"),
            listOf("EUR", "USD", "eur", "JPY").map { Price(it, 4.99).toDisplayString(context) })
    }

    /** downloadTo makes the file's folders and writes the body; a failed fetch writes nothing. */
    @Test
    fun downloadToWritesTheBodyOrNothing() {
        // Port 0 asks for any free port, and the test reaches the server only through baseUrl.
        val server = CatalogServer(port = 0).start()
        try {
            val client = HttpClient.createDefault(context)
            // The folder is cleared first, so files from an earlier run cannot satisfy the checks.
            val dir = File(context.cacheDir, "downloads-test").apply { deleteRecursively() }
            val root = server.baseUrl + "opds1/root.xml"
            // downloadTo returns a Result, and getOrThrow turns a failure into the test error. The
            // a/ folder does not exist yet, so this also checks that folders are created.
            val done = runBlocking { client.downloadTo(context, HttpRequest(root), File(dir, "a/root.xml")) }.getOrThrow()
            // The saved body must equal a separate direct fetch of the same URL.
            assertEquals(URL(root).readText(), done.file.readText())
            val failed = runBlocking { client.downloadTo(context, HttpRequest(server.baseUrl + "missing"), File(dir, "b/missing")) }
            // The HTTP 404 arrives as an HttpException of kind NotFound inside the Result.
            assertEquals(HttpException.Kind.NotFound, failed.exceptionOrNull()?.kind)
            // After the failed fetch, not even the b folder is created.
            assertFalse(File(dir, "b").exists())
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop()
        }
    }
}
