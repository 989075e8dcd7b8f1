// Stand-in for Readium 2.x (org.readium.r2.shared.publication): Manifest, PublicationCollection and
// Publication, the Readium Web Publication Manifest model with its JSON form.
package org.readium.r2.shared.publication

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.extensions.optStringsFromArrayOrSingle
import org.readium.r2.shared.extensions.toMap
import org.readium.r2.shared.extensions.wrapJSON
import org.readium.r2.shared.toJSON
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.shared.util.logging.log

/** A collection of links with its own metadata, such as `images` or a registry's `catalogs`. */
data class PublicationCollection(
    val metadata: Map<String, Any> = emptyMap(),
    val links: List<Link> = emptyList(),
    val subcollections: Map<String, List<PublicationCollection>> = emptyMap()
) : JSONable {

    override fun toJSON(): JSONObject = JSONObject().apply {
        if (metadata.isNotEmpty()) put("metadata", wrapJSON(metadata))
        put("links", links.toJSON())
        subcollectionsToJSON(subcollections, this)
    }

    companion object {
        /** An object with `metadata` and `links` (its other keys being subcollections), or a bare array of links. */
        fun fromJSON(
            json: Any?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): PublicationCollection? = when (json) {
            is JSONArray -> PublicationCollection(links = Link.fromJSONArray(json, normalizeHref, warnings))
            is JSONObject -> PublicationCollection(
                metadata = json.optJSONObject("metadata")?.toMap() ?: emptyMap(),
                links = Link.fromJSONArray(json.optJSONArray("links"), normalizeHref, warnings),
                subcollections = collectionsFromJSON(json, setOf("metadata", "links"), normalizeHref, warnings)
            )
            else -> {
                warnings?.log(PublicationCollection::class.java, "Invalid collection: $json")
                null
            }
        }

        /**
         * The keys of [json] outside [known], by role. An array of links makes one collection; an array of
         * objects with `metadata` or `links` makes one collection each.
         */
        fun collectionsFromJSON(
            json: JSONObject,
            known: Set<String>,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): Map<String, List<PublicationCollection>> =
            json.keys().asSequence().filter { it !in known }.mapNotNull { role ->
                val value = json.opt(role)
                val items = (value as? JSONArray)?.let { a -> (0 until a.length()).map { a.opt(it) } }
                val collections = when {
                    value is JSONObject -> listOfNotNull(fromJSON(value, normalizeHref, warnings))
                    items == null -> emptyList()
                    items.any { it is JSONObject && it.has("href") } -> listOfNotNull(fromJSON(value, normalizeHref, warnings))
                    else -> items.filter { it is JSONObject && (it.has("metadata") || it.has("links")) }
                        .mapNotNull { fromJSON(it, normalizeHref, warnings) }
                }
                collections.takeIf { it.isNotEmpty() }?.let { role to it }
            }.toMap()

        internal fun subcollectionsToJSON(subcollections: Map<String, List<PublicationCollection>>, json: JSONObject) {
            subcollections.forEach { (role, collections) ->
                val single = collections.singleOrNull()
                json.put(
                    role,
                    if (single != null && single.metadata.isEmpty() && single.subcollections.isEmpty()) single.links.toJSON()
                    else JSONArray(collections.map { it.toJSON() })
                )
            }
        }
    }
}

data class Manifest(
    val context: List<String> = emptyList(),
    val metadata: Metadata,
    val links: List<Link> = emptyList(),
    val readingOrder: List<Link> = emptyList(),
    val resources: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    /** Every other top-level collection, by role (e.g. `images`, `catalogs`). */
    val subcollections: Map<String, List<PublicationCollection>> = emptyMap()
) : JSONable {

    override fun toJSON(): JSONObject = JSONObject().apply {
        if (context.isNotEmpty()) put("@context", JSONArray(context))
        put("metadata", metadata.toJSON())
        put("links", links.toJSON())
        if (readingOrder.isNotEmpty()) put("readingOrder", readingOrder.toJSON())
        if (resources.isNotEmpty()) put("resources", resources.toJSON())
        if (tableOfContents.isNotEmpty()) put("toc", tableOfContents.toJSON())
        PublicationCollection.subcollectionsToJSON(subcollections, this)
    }

    companion object {
        private val keys = setOf("@context", "metadata", "links", "readingOrder", "spine", "resources", "toc")

        /** A manifest from its JSON object (RWPM or OPDS 2 publication); null without valid `metadata`. */
        fun fromJSON(
            json: JSONObject?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): Manifest? {
            json ?: return null
            val metadata = Metadata.fromJSON(json.optJSONObject("metadata"), normalizeHref, warnings)
            if (metadata == null) {
                warnings?.log(Manifest::class.java, "[metadata] is required", json)
                return null
            }
            return Manifest(
                context = json.optStringsFromArrayOrSingle("@context"),
                metadata = metadata,
                links = Link.fromJSONArray(json.optJSONArray("links"), normalizeHref, warnings),
                readingOrder = Link.fromJSONArray(json.optJSONArray("readingOrder") ?: json.optJSONArray("spine"), normalizeHref, warnings),
                resources = Link.fromJSONArray(json.optJSONArray("resources"), normalizeHref, warnings),
                tableOfContents = Link.fromJSONArray(json.optJSONArray("toc"), normalizeHref, warnings),
                subcollections = PublicationCollection.collectionsFromJSON(json, keys, normalizeHref, warnings)
            )
        }
    }
}

/** A publication, here built from its manifest. */
class Publication(val manifest: Manifest) {

    val metadata: Metadata get() = manifest.metadata
    val links: List<Link> get() = manifest.links
    val subcollections: Map<String, List<PublicationCollection>> get() = manifest.subcollections

    /** The manifest as RWPM JSON text. */
    val jsonManifest: String get() = manifest.toJSON().toString()

    /**
     * Only the manifest's top-level links are searched here, whereas Readium's Publication also
     * looks through the reading order and the resources, checking those before the links.
     */
    fun linkWithRel(rel: String): Link? = links.firstWithRel(rel)

    /**
     * Likewise only the top-level links are searched here, whereas Readium gathers the matches
     * from the reading order, the resources and the links together.
     */
    fun linksWithRel(rel: String): List<Link> = links.filterByRel(rel)
}
