package com.lanredor.android.utils.opds

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.utils.opds.extensions.MediaCategory
import com.lanredor.android.utils.opds.extensions.SchemaOrgType
import com.lanredor.android.utils.opds.extensions.actionTitle
import com.lanredor.android.utils.opds.extensions.actors
import com.lanredor.android.utils.opds.extensions.audiobookRights
import com.lanredor.android.utils.opds.extensions.countries
import com.lanredor.android.utils.opds.extensions.filterByRelPrefix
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.extensions.iso8601ToDate
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpdsExtensionsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun link(json: String) = Link.fromJSON(JSONObject(json))!!

    @Test
    fun linksTellTheirActionAndAcquisition() {
        assertEquals(listOf("Play", "Read", "Download"),
            listOf("application/audiobook+json", "application/webpub+json", "application/epub+zip")
                .map { Link("x", type = it).actionTitle(context) })

        val buy = link("""{"href":"b","rel":"http://opds-spec.org/acquisition/buy","type":"text/html","properties":
            {"present":true,"indirectAcquisition":[{"type":"no type"},{"type":"application/vnd.readium.lcp.license.v1.0+json",
            "child":[{"type":"application/epub+zip"}]}]}}""")
        val lcp = Link("l", type = "application/vnd.readium.lcp.license.v1.0+json", rels = setOf("http://opds-spec.org/acquisition"))
        val borrow = Link("o", type = "application/pdf", rels = setOf("http://opds-spec.org/acquisition/borrow"))
        val self = Link("s", type = "application/vnd.readium.lcp.license.v1.0+json", rels = setOf("self"))
        val bare = Link("n", type = "application/pdf")
        val links = listOf(bare, buy, lcp, borrow, self)

        assertEquals(listOf(buy, lcp, borrow, self), links.filterByRelPrefix(""))
        assertEquals(listOf(buy, lcp, borrow), links.filterByRelPrefix("http://opds-spec.org/acquisition"))
        assertEquals(lcp, links.firstWithMediaTypes(MediaType.EPUB, MediaType.LCP_LICENSE_DOCUMENT))
        // A nested child type wins over its parent; an unparsable type is skipped; no acquisition keeps the own type.
        assertEquals(listOf(MediaType.EPUB, MediaType.PDF), listOf(buy, bare).map { it.finalMediaType() })
        assertEquals(
            listOf(listOf(false, true, false, true), listOf(true, true, false, false), listOf(false, true, true, false),
                listOf(false, false, false, false)),
            listOf(buy, lcp, borrow, self).map { listOf(it.isLcpAcquisition, it.isOpdsAcquisition, it.isOpdsBorrow, it.isPresent) }
        )
    }

    @Test
    fun templatesAndMediaTypes() {
        val template = org.readium.r2.lcp.license.model.components.Link("https://h/{id}/status{?name,device}", templated = true)
        assertEquals(listOf("id", "name", "device"), template.parameters())
        assertEquals("application/opds-profile+json", MediaType.opdsProfile().toString())
        assertEquals(listOf(true, true, false, false),
            listOf(MediaType.EPUB, MediaType.LCP_PROTECTED_PDF, MediaType.READIUM_WEBPUB_MANIFEST, MediaType.HTML)
                .map { it.isPackagedPublication })
    }

    @Test
    fun mediaCategoriesHaveTitlesAndIcons() {
        assertEquals(listOf("E-book", "Audiobook", "Newspaper", "Periodical", "Movie"),
            MediaCategory.values().map { context.getString(it.titleId) })
        MediaCategory.values().forEach { assertNotNull(context.getDrawable(it.iconId)) }
        assertEquals(4, MediaCategory.values().map { it.iconId }.distinct().size)
    }

    @Test
    fun metadataReadsSchemaOrgAndRights() {
        val movie = Metadata.fromJSON(JSONObject("""{"title":"M","@type":"http://schema.org/Movie","author":"Writer",
            "schema:director":[{},"Dee"],"schema:actor":[{"name":"Ann"},"Bo"],"schema:productionCompany":{"name":"Studio"},
            "schema:countryOfOrigin":["FR",3,"BE"],
            "http://www.feedbooks.com/audiobooks/rights":{"start":"2026-01-01T00:00:00Z"}}"""))!!
        assertEquals(SchemaOrgType.MOVIE, movie.schemaOrgType())
        assertEquals(listOf("Dee"), movie.mainContributors.map { it.name })
        assertEquals(listOf("Ann", "Bo"), movie.actors().map { it.name })
        assertEquals(listOf("Studio"), movie.productionCompanies().map { it.name })
        assertEquals(listOf("FR", "BE"), movie.countries())
        val rights = movie.audiobookRights()!!
        assertEquals("2026-01-01T00:00:00Z".iso8601ToDate(), rights.start)
        assertNull(rights.end)

        // Directors that are all empty fall back to the authors; a single country is a list; no rights, no type.
        val book = Metadata.fromJSON(JSONObject("""{"title":"B","@type":"http://schema.org/Thing","author":"Writer",
            "schema:director":[{},[]],"schema:countryOfOrigin":"FR"}"""))!!
        assertEquals(listOf("Writer"), book.mainContributors.map { it.name })
        assertEquals(listOf("FR"), book.countries())
        assertNull(book.audiobookRights())
        assertNull(book.schemaOrgType())
    }

    @Test
    fun propertiesReadActionsAndPassphrase() {
        val properties = Properties.fromJSON(JSONObject("""{"actions":{"cancellable":true},"lcp_hashed_passphrase":"AQL/"}"""))
        assertEquals(true, properties.isCancellable)
        assertEquals("0102ff", properties.hashedPassphraseHex)
        assertEquals(false, Properties().isCancellable)
        assertNull(Properties().hashedPassphraseHex)
    }
}
