// Stand-in for Readium 2.x (org.readium.r2.opds): OPDS2Parser, reading an OPDS 2 feed or publication
// (JSON) into the OPDS model.
package org.readium.r2.opds

import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.extensions.iso8601ToDate
import org.readium.r2.shared.extensions.optNullableInt
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.opds.Facet
import org.readium.r2.shared.opds.Feed
import org.readium.r2.shared.opds.Group
import org.readium.r2.shared.opds.OpdsMetadata
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LinkHrefNormalizer
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication

object OPDS2Parser {

    private val feedKeys = listOf("navigation", "groups", "publications", "facets")

    /**
     * A document with navigation, groups, publications or facets gives [ParseData.feed]; any other is read
     * as a publication ([ParseData.publication], null when its metadata is invalid). Hrefs are resolved against [url].
     */
    fun parse(jsonData: ByteArray, url: URL): ParseData {
        val json = JSONObject(String(jsonData, Charsets.UTF_8))
        val normalize: LinkHrefNormalizer = { href ->
            try {
                URL(url, href).toString()
            } catch (e: Exception) {
                href
            }
        }
        if (feedKeys.none { json.has(it) }) return ParseData(null, publication(json, normalize), 2)

        val metadata = metadata(json.optJSONObject("metadata"))
        val feed = Feed(metadata.title, 2, url)
        feed.metadata = metadata
        feed.links = Link.fromJSONArray(json.optJSONArray("links"), normalize).toMutableList()
        feed.navigation = Link.fromJSONArray(json.optJSONArray("navigation"), normalize).toMutableList()
        feed.publications = publications(json.optJSONArray("publications"), normalize)
        objects(json.optJSONArray("facets")).forEach { item ->
            val facet = Facet(metadata(item.optJSONObject("metadata")).title)
            facet.metadata = metadata(item.optJSONObject("metadata"))
            facet.links = Link.fromJSONArray(item.optJSONArray("links"), normalize).toMutableList()
            feed.facets.add(facet)
        }
        objects(json.optJSONArray("groups")).forEach { item ->
            val group = Group(metadata(item.optJSONObject("metadata")).title)
            group.metadata = metadata(item.optJSONObject("metadata"))
            group.links = Link.fromJSONArray(item.optJSONArray("links"), normalize).toMutableList()
            group.navigation = Link.fromJSONArray(item.optJSONArray("navigation"), normalize).toMutableList()
            group.publications = publications(item.optJSONArray("publications"), normalize)
            feed.groups.add(group)
        }
        return ParseData(feed, null, 2)
    }

    private fun metadata(json: JSONObject?) = OpdsMetadata(
        title = json?.optNullableString("title") ?: "",
        numberOfItems = json?.optNullableInt("numberOfItems"),
        itemsPerPage = json?.optNullableInt("itemsPerPage"),
        currentPage = json?.optNullableInt("currentPage"),
        modified = json?.optNullableString("modified")?.iso8601ToDate()
    )

    private fun publication(json: JSONObject, normalize: LinkHrefNormalizer): Publication? =
        Manifest.fromJSON(json, normalize)?.let { Publication(it) }

    private fun publications(json: JSONArray?, normalize: LinkHrefNormalizer): MutableList<Publication> =
        objects(json).mapNotNull { publication(it, normalize) }.toMutableList()

    private fun objects(json: JSONArray?): List<JSONObject> =
        json?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
}
