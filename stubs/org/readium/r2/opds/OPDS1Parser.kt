// Stand-in for Readium 2.x (org.readium.r2.opds): OPDS1Parser, reading an OPDS 1 Atom feed or entry
// into the OPDS model.
package org.readium.r2.opds

import android.util.Xml
import java.net.URL
import org.readium.r2.shared.extensions.iso8601ToDate
import org.readium.r2.shared.opds.Facet
import org.readium.r2.shared.opds.Feed
import org.readium.r2.shared.opds.Group
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.PublicationCollection
import org.xmlpull.v1.XmlPullParser

object OPDS1Parser {

    private const val ATOM = "http://www.w3.org/2005/Atom"
    private const val OPDS = "http://opds-spec.org/2010/catalog"
    private const val OPENSEARCH = "http://a9.com/-/spec/opensearch/1.1/"
    private val DC = setOf("http://purl.org/dc/terms/", "http://purl.org/dc/elements/1.1/")
    private const val FACET_REL = "http://opds-spec.org/facet"
    private val GROUP_RELS = setOf("collection", "http://opds-spec.org/group")
    private val IMAGE_RELS = setOf("http://opds-spec.org/image", "http://opds-spec.org/image/thumbnail")

    /** An XML element: its namespace, local name, attributes by local name, text and child elements. */
    private class Element(val ns: String, val name: String, val attrs: Map<String, String>) {
        val children = mutableListOf<Element>()
        var text = ""
        fun all(name: String, ns: String = ATOM) = children.filter { it.name == name && it.ns == ns }
        fun all(name: String, ns: Set<String>) = children.filter { it.name == name && it.ns in ns }
        fun text(name: String, ns: String = ATOM) = all(name, ns).firstOrNull()?.text?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** A feed gives [ParseData.feed], an entry document [ParseData.publication]; links are resolved against [url]. */
    fun parse(xmlData: ByteArray, url: URL): ParseData {
        val root = read(xmlData)
        if (root.ns == ATOM && root.name == "entry") return ParseData(null, parseEntry(root, url), 1)
        require(root.ns == ATOM && root.name == "feed") { "Not an Atom feed or entry: ${root.name}" }

        val title = root.text("title") ?: ""
        val feed = Feed(title, 1, url)
        feed.metadata.numberOfItems = root.text("totalResults", OPENSEARCH)?.toIntOrNull()
        feed.metadata.itemsPerPage = root.text("itemsPerPage", OPENSEARCH)?.toIntOrNull()
        feed.metadata.modified = root.text("updated")?.iso8601ToDate()

        for (element in root.all("link")) {
            val link = parseLink(element, url)
            val facetGroup = element.attrs["facetGroup"]
            if (FACET_REL in link.rels && facetGroup != null) {
                val facet = feed.facets.firstOrNull { it.title == facetGroup } ?: Facet(facetGroup).also { feed.facets.add(it) }
                facet.links.add(link)
            } else {
                feed.links.add(link)
            }
        }

        for (entry in root.all("entry")) {
            val links = entry.all("link")
            val isPublication = links.any { l -> l.attrs["rel"].orEmpty().startsWith("http://opds-spec.org/acquisition") }
            val publication = if (isPublication) parseEntry(entry, url) else null
            val navigation = if (isPublication) null else links.firstOrNull()?.let { element ->
                parseLink(element, url).let { it.copy(title = entry.text("title") ?: it.title) }
            }
            val group = links.firstOrNull { it.attrs["rel"] in GROUP_RELS }?.let { element ->
                val self = parseLink(element, url).copy(rels = setOf("self"))
                val groupTitle = self.title ?: ""
                feed.groups.firstOrNull { it.title == groupTitle }
                    ?: Group(groupTitle).also { it.links.add(self); feed.groups.add(it) }
            }
            publication?.let { (group?.publications ?: feed.publications).add(it) }
            navigation?.let { (group?.navigation ?: feed.navigation).add(it) }
        }
        return ParseData(feed, null, 1)
    }

    /**
     * Readium's OPDS1Parser gives no publication for an entry without an atom:title and drops an
     * entry link that has no href. This stub keeps such an entry with an empty title, and resolves
     * a missing href as an empty one against the URL.
     */
    private fun parseEntry(entry: Element, url: URL): Publication {
        val links = entry.all("link").filter { it.attrs["rel"] !in GROUP_RELS }.map { parseLink(it, url) }
        val images = links.filter { link -> link.rels.any { it in IMAGE_RELS } }
        val metadata = Metadata(
            identifier = entry.text("identifier", DC.first()) ?: entry.text("identifier", DC.last()) ?: entry.text("id"),
            localizedTitle = LocalizedString(entry.text("title") ?: ""),
            modified = entry.text("updated")?.iso8601ToDate(),
            published = (entry.text("issued", DC.first()) ?: entry.text("published"))?.iso8601ToDate(),
            languages = entry.all("language", DC).map { it.text.trim() },
            description = entry.text("summary") ?: entry.text("content"),
            authors = entry.all("author").mapNotNull { author ->
                author.text("name")?.let { name ->
                    Contributor(LocalizedString(name), links = listOfNotNull(author.text("uri")?.let { Link(resolve(url, it)) }))
                }
            },
            publishers = entry.all("publisher", DC).map { Contributor(it.text.trim()) }
        )
        val subcollections = if (images.isEmpty()) emptyMap() else mapOf("images" to listOf(PublicationCollection(links = images)))
        return Publication(Manifest(metadata = metadata, links = links - images.toSet(), subcollections = subcollections))
    }

    private fun parseLink(element: Element, url: URL): Link {
        val properties = mutableMapOf<String, Any>()
        element.attrs["count"]?.toIntOrNull()?.let { properties["numberOfItems"] = it }
        element.all("price", OPDS).firstOrNull()?.let { price ->
            val value = price.text.trim().toDoubleOrNull()
            val currency = price.attrs["currencycode"]
            if (value != null && currency != null) properties["price"] = mapOf("currency" to currency, "value" to value)
        }
        element.all("indirectAcquisition", OPDS).map { acquisition(it) }.takeIf { it.isNotEmpty() }
            ?.let { properties["indirectAcquisition"] = it }
        element.all("availability", OPDS).firstOrNull()?.let { a ->
            a.attrs["status"]?.let { properties["availability"] = mapOf("state" to it) + a.attrs.filterKeys { k -> k == "since" || k == "until" } }
        }
        element.all("holds", OPDS).firstOrNull()?.let { properties["holds"] = numbers(it, "total", "position") }
        element.all("copies", OPDS).firstOrNull()?.let { properties["copies"] = numbers(it, "total", "available") }
        return Link(
            href = resolve(url, element.attrs["href"] ?: ""),
            type = element.attrs["type"],
            title = element.attrs["title"],
            rels = setOfNotNull(element.attrs["rel"]),
            properties = Properties(properties)
        )
    }

    private fun acquisition(element: Element): Map<String, Any> =
        mapOf("type" to (element.attrs["type"] ?: "")) +
            element.all("indirectAcquisition", OPDS).map { acquisition(it) }.let { if (it.isEmpty()) emptyMap() else mapOf("child" to it) }

    private fun numbers(element: Element, vararg keys: String): Map<String, Int> =
        keys.mapNotNull { k -> element.attrs[k]?.toIntOrNull()?.let { k to it } }.toMap()

    private fun resolve(url: URL, href: String): String = try {
        URL(url, href).toString()
    } catch (e: Exception) {
        href
    }

    /** Reads the XML document into a tree of elements, namespaces resolved. */
    private fun read(xmlData: ByteArray): Element {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(xmlData.inputStream(), null)
        val stack = ArrayDeque<Element>()
        var root: Element? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val attrs = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
                    val element = Element(parser.namespace, parser.name, attrs)
                    stack.lastOrNull()?.children?.add(element) ?: run { root = element }
                    stack.addLast(element)
                }
                XmlPullParser.TEXT -> stack.lastOrNull()?.let { it.text += parser.text }
                XmlPullParser.END_TAG -> stack.removeLast()
                XmlPullParser.END_DOCUMENT -> return root ?: throw IllegalArgumentException("Empty XML document")
            }
        }
    }
}
