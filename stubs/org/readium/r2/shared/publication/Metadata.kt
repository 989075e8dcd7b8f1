// Stand-in for Readium 2.x (org.readium.r2.shared.publication): Metadata, Contributor, Subject and
// LocalizedString of a publication, with their JSON (RWPM) form.
package org.readium.r2.shared.publication

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.extensions.iso8601ToDate
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.extensions.optStringsFromArrayOrSingle
import org.readium.r2.shared.extensions.toIso8601String
import org.readium.r2.shared.extensions.toMap
import org.readium.r2.shared.extensions.wrapJSON
import org.readium.r2.shared.toJSON
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.shared.util.logging.log

/** A text in one or several languages; the null key holds the text of no stated language. */
data class LocalizedString(val translations: Map<String?, String> = emptyMap()) : JSONable {

    constructor(value: String, language: String? = null) : this(mapOf(language to value))

    /** The text without language, else the English one, else the first one. */
    val string: String
        get() = translations[null] ?: translations["en"] ?: translations.values.firstOrNull() ?: ""

    override fun toJSON(): JSONObject = JSONObject().apply { translations.forEach { (k, v) -> put(k ?: "und", v) } }

    /** A single text without language is written as a plain string. */
    fun toJSONValue(): Any =
        if (translations.size == 1 && translations.containsKey(null)) translations.getValue(null) else toJSON()

    override fun toString(): String = string

    companion object {
        /** A string, or an object mapping languages to strings; null for anything else. */
        fun fromJSON(json: Any?, warnings: WarningLogger? = null): LocalizedString? = when (json) {
            null, JSONObject.NULL -> null
            is String -> LocalizedString(json)
            is JSONObject -> LocalizedString(
                json.keys().asSequence().mapNotNull { lang ->
                    val text = json.opt(lang) as? String
                    if (text == null) warnings?.log(LocalizedString::class.java, "Invalid translation for [$lang]", json)
                    text?.let { (lang.takeUnless { it == "und" }) to it }
                }.toMap()
            )
            else -> {
                warnings?.log(LocalizedString::class.java, "Invalid localized string: $json")
                null
            }
        }
    }
}

data class Contributor(
    val localizedName: LocalizedString,
    val identifier: String? = null,
    val sortAs: String? = null,
    val roles: Set<String> = emptySet(),
    val position: Double? = null,
    val links: List<Link> = emptyList()
) : JSONable {

    constructor(name: String) : this(LocalizedString(name))

    val name: String get() = localizedName.string

    override fun toJSON(): JSONObject = JSONObject().apply {
        put("name", localizedName.toJSONValue())
        putOpt("identifier", identifier)
        putOpt("sortAs", sortAs)
        if (roles.isNotEmpty()) put("role", JSONArray(roles.toList()))
        putOpt("position", position)
        if (links.isNotEmpty()) put("links", links.toJSON())
    }

    companion object {
        /** A plain name, or an object with at least a `name`; null for anything else. */
        fun fromJSON(
            json: Any?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): Contributor? {
            if (json is String) return Contributor(json)
            if (json !is JSONObject) return null
            val name = LocalizedString.fromJSON(json.opt("name"), warnings)
            if (name == null) {
                warnings?.log(Contributor::class.java, "[name] is required", json)
                return null
            }
            return Contributor(
                localizedName = name,
                identifier = json.optNullableString("identifier"),
                sortAs = json.optNullableString("sortAs"),
                roles = json.optStringsFromArrayOrSingle("role").toSet(),
                position = (json.opt("position") as? Number)?.toDouble(),
                links = Link.fromJSONArray(json.optJSONArray("links"), normalizeHref, warnings)
            )
        }

        /** One contributor from a string or an object, each one of an array; an empty list otherwise. */
        fun fromJSONArray(
            json: Any?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): List<Contributor> = when (json) {
            is JSONArray -> (0 until json.length()).mapNotNull { fromJSON(json.opt(it), normalizeHref, warnings) }
            else -> listOfNotNull(fromJSON(json, normalizeHref, warnings))
        }
    }
}

/** A subject of a publication, by its name. */
data class Subject(val localizedName: LocalizedString) : JSONable {

    val name: String get() = localizedName.string

    override fun toJSON(): JSONObject = JSONObject().put("name", localizedName.toJSONValue())

    /**
     * This stub keeps only the name. Readium's Subject also reads sortAs, scheme, code and links
     * from the object.
     */
    companion object {
        /** A plain name, or an object with a `name`; null for anything else. */
        fun fromJSON(json: Any?, warnings: WarningLogger? = null): Subject? =
            LocalizedString.fromJSON(if (json is JSONObject) json.opt("name") else json, warnings)?.let { Subject(it) }

        /** One subject from a string or an object, each one of an array; an empty list otherwise. */
        fun fromJSONArray(json: Any?, warnings: WarningLogger? = null): List<Subject> = when (json) {
            is JSONArray -> (0 until json.length()).mapNotNull { fromJSON(json.opt(it), warnings) }
            else -> listOfNotNull(fromJSON(json, warnings))
        }
    }
}

data class Metadata(
    val identifier: String? = null,
    /** The schema.org type (`@type`), e.g. `http://schema.org/Audiobook`. */
    val type: String? = null,
    val localizedTitle: LocalizedString,
    val localizedSubtitle: LocalizedString? = null,
    val modified: Date? = null,
    val published: Date? = null,
    val languages: List<String> = emptyList(),
    val description: String? = null,
    val authors: List<Contributor> = emptyList(),
    val publishers: List<Contributor> = emptyList(),
    val subjects: List<Subject> = emptyList(),
    val belongsToCollections: List<Contributor> = emptyList(),
    val belongsToSeries: List<Contributor> = emptyList(),
    /** Every other key of the JSON object, with objects as Map and arrays as List. */
    val otherMetadata: Map<String, Any> = emptyMap()
) : JSONable {

    val title: String get() = localizedTitle.string

    operator fun get(key: String): Any? = otherMetadata[key]

    override fun toJSON(): JSONObject = (wrapJSON(otherMetadata) as JSONObject).apply {
        putOpt("identifier", identifier)
        putOpt("@type", type)
        put("title", localizedTitle.toJSONValue())
        putOpt("subtitle", localizedSubtitle?.toJSONValue())
        putOpt("modified", modified?.toIso8601String())
        putOpt("published", published?.toIso8601String())
        if (languages.isNotEmpty()) put("language", JSONArray(languages))
        putOpt("description", description)
        if (authors.isNotEmpty()) put("author", authors.toJSON())
        if (publishers.isNotEmpty()) put("publisher", publishers.toJSON())
        if (subjects.isNotEmpty()) put("subject", subjects.toJSON())
        if (belongsToCollections.isNotEmpty() || belongsToSeries.isNotEmpty()) put("belongsTo", JSONObject().apply {
            if (belongsToCollections.isNotEmpty()) put("collection", belongsToCollections.toJSON())
            if (belongsToSeries.isNotEmpty()) put("series", belongsToSeries.toJSON())
        })
    }

    companion object {
        /**
         * Only these keys are read into their own fields in this stub. Readium's Metadata also
         * parses other keys into their own properties, such as readingProgression, numberOfPages,
         * and translator and editor contributors. Here those keys fall into otherMetadata with the
         * rest.
         */
        private val keys = setOf(
            "identifier", "@type", "title", "subtitle", "modified", "published", "language", "description",
            "author", "publisher", "subject", "belongsTo"
        )

        /** Metadata from its JSON object; null (with a warning) without a valid `title`. */
        fun fromJSON(
            json: JSONObject?,
            normalizeHref: LinkHrefNormalizer = LinkHrefNormalizerIdentity,
            warnings: WarningLogger? = null
        ): Metadata? {
            json ?: return null
            val title = LocalizedString.fromJSON(json.opt("title"), warnings)
            if (title == null) {
                warnings?.log(Metadata::class.java, "[title] is required", json)
                return null
            }
            val belongsTo = json.optJSONObject("belongsTo")
            return Metadata(
                identifier = json.optNullableString("identifier"),
                type = json.optNullableString("@type"),
                localizedTitle = title,
                localizedSubtitle = LocalizedString.fromJSON(json.opt("subtitle"), warnings),
                modified = json.optNullableString("modified")?.iso8601ToDate(),
                published = json.optNullableString("published")?.iso8601ToDate(),
                languages = json.optStringsFromArrayOrSingle("language"),
                description = json.optNullableString("description"),
                authors = Contributor.fromJSONArray(json.opt("author"), normalizeHref, warnings),
                publishers = Contributor.fromJSONArray(json.opt("publisher"), normalizeHref, warnings),
                subjects = Subject.fromJSONArray(json.opt("subject"), warnings),
                belongsToCollections = Contributor.fromJSONArray(belongsTo?.opt("collection"), normalizeHref, warnings),
                belongsToSeries = Contributor.fromJSONArray(belongsTo?.opt("series"), normalizeHref, warnings),
                otherMetadata = json.toMap() - keys
            )
        }
    }
}
