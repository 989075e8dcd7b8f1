// Stand-in for Readium 2.x (org.readium.r2.shared.publication): Link, a link of a publication or
// feed with its JSON form, and the list look-ups the app uses.
package org.readium.r2.shared.publication

import android.os.Parcelable
import java.net.URL
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.extensions.optNullableInt
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.extensions.optStringsFromArrayOrSingle
import org.readium.r2.shared.toJSON
import org.readium.r2.shared.util.URITemplate
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.shared.util.logging.log
import org.readium.r2.shared.util.mediatype.MediaType

/** Turns a link's href as written in a document into the one to keep, e.g. resolved against the document's URL. */
typealias LinkHrefNormalizer = (String) -> String

val LinkHrefNormalizerIdentity: LinkHrefNormalizer = { it }

@Parcelize
data class Link(
    val href: String,
    val type: String? = null,
    val templated: Boolean = false,
    val title: String? = null,
    val rels: Set<String> = emptySet(),
    val properties: Properties = Properties(),
    val height: Int? = null,
    val width: Int? = null,
    val children: List<Link> = emptyList()
) : JSONable, Parcelable {

    /** The parsed [type], or [MediaType.BINARY] when it is missing or invalid. */
    val mediaType: MediaType get() = MediaType.parse(type) ?: MediaType.BINARY

    /** Expands the URI template in [href] with [parameters]; the result is no longer templated. */
    fun expandTemplate(parameters: Map<String, String>): Link =
        if (!templated && !href.contains('{')) this
        else copy(href = URITemplate(href).expand(parameters), templated = false)

    /** The href resolved against [baseUrl] into an absolute URL; null for a blank href. */
    fun toUrl(baseUrl: String?): String? {
        if (href.isBlank()) return null
        if (baseUrl.isNullOrBlank()) return href
        return try {
            URL(URL(baseUrl), href).toString()
        } catch (e: Exception) {
            href
        }
    }

    override fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href)
        putOpt("type", type)
        if (templated) put("templated", true)
        putOpt("title", title)
        if (rels.isNotEmpty()) put("rel", JSONArray(rels.toList()))
        properties.toJSON().takeIf { it.length() > 0 }?.let { put("properties", it) }
        putOpt("height", height)
        putOpt("width", width)
        if (children.isNotEmpty()) put("children", children.toJSON())
    }

    companion object {

        /** A link from its JSON object; null (with a warning) when [json] has no string `href`. */
        fun fromJSON(
            json: JSONObject?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): Link? {
            json ?: return null
            val href = json.optNullableString("href")
            if (href == null) {
                warnings?.log(Link::class.java, "[href] is required", json)
                return null
            }
            return Link(
                href = normalizeHref(href),
                type = json.optNullableString("type"),
                templated = json.optBoolean("templated", false),
                title = json.optNullableString("title"),
                rels = json.optStringsFromArrayOrSingle("rel").toSet(),
                properties = Properties.fromJSON(json.optJSONObject("properties")),
                height = json.optNullableInt("height")?.takeIf { it >= 0 },
                width = json.optNullableInt("width")?.takeIf { it >= 0 },
                children = fromJSONArray(json.optJSONArray("children"), normalizeHref, warnings)
            )
        }

        /** The valid links of [json]; others are skipped with a warning. Null gives an empty list. */
        fun fromJSONArray(
            json: JSONArray?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): List<Link> {
            json ?: return emptyList()
            return (0 until json.length()).mapNotNull { i ->
                val item = json.optJSONObject(i)
                if (item == null) warnings?.log(Link::class.java, "Link #$i is not an object")
                fromJSON(item, normalizeHref, warnings)
            }
        }
    }
}

fun List<Link>.firstWithRel(rel: String): Link? = firstOrNull { it.rels.contains(rel) }

fun List<Link>.filterByRel(rel: String): List<Link> = filter { it.rels.contains(rel) }

fun List<Link>.firstWithMediaType(mediaType: MediaType): Link? = firstOrNull { it.mediaType.matches(mediaType) }
