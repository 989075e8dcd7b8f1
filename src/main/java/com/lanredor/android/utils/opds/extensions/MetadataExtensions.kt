/*
 * Reads extra publication metadata: audiobook rights, countries of origin and schema.org
 * contributor roles. Contributor lists pass through toJsonValue, which turns raw otherMetadata
 * values into JSON objects or arrays and drops empty ones to null, before
 * Contributor.fromJSONArray parses them.
 */
package com.lanredor.android.utils.opds.extensions

import com.lanredor.android.bean.opds.R2AudiobookRights
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Metadata

/**
 * Directors win when there is at least one; otherwise authors are returned, even if that list is
 * empty.
 */
val Metadata.mainContributors: List<Contributor>
    get() = directors().takeIf { it.isNotEmpty() } ?: authors

fun Metadata.audiobookRights(): R2AudiobookRights? =
    R2AudiobookRights.fromJSON(this["http://www.feedbooks.com/audiobooks/rights"] as? Map<String, Any?>)

/**
 * A single string becomes a one-item list; in a list, non-string entries are dropped, so ["FR", 3]
 * gives ["FR"].
 */
fun Metadata.countries(): List<String> =
    when (val value = otherMetadata["schema:countryOfOrigin"]) {
        is String ->
            listOf(value)
        is List<*> ->
            value.mapNotNull { it as? String }
        else ->
            emptyList()
    }

fun Metadata.productionCompanies(): List<Contributor> =
    Contributor.fromJSONArray(toJsonValue(otherMetadata["schema:productionCompany"]))

fun Metadata.directors(): List<Contributor> =
    Contributor.fromJSONArray(toJsonValue(otherMetadata["schema:director"]))

fun Metadata.actors(): List<Contributor> =
    Contributor.fromJSONArray(toJsonValue(otherMetadata["schema:actor"]))


fun Metadata.schemaOrgType(): SchemaOrgType? {
    return SchemaOrgType.fromType(type)
}

/**
 * Converts a value coming through `otherMetadata` into a JSON-compatible value.
 * Empty objects, maps and lists become null.
 */
internal fun toJsonValue(value: Any?): Any? {
    fun fromJsonable(value: JSONable): Any? {
        return value.toJSON().takeUnless { it.length() == 0 }
    }

    fun fromMap(map: Map<*, *>): JSONObject? =
        map.takeIf { it.isNotEmpty() }
            ?.mapValues { toJsonValue(it.value) }
            ?.let { JSONObject(it) }

    // Entries convert recursively and any that become null are removed, so [{}, "a"] becomes
    // ["a"].
    fun fromList(list: List<*>): JSONArray? =
        list.takeIf { it.isNotEmpty() }
            ?.mapNotNull { toJsonValue(it) }
            ?.let { JSONArray(it) }

    return when (value) {
        is JSONable -> fromJsonable(value)
        is Map<*, *> -> fromMap(value)
        is List<*> -> fromList(value)
        else -> value
    }
}
