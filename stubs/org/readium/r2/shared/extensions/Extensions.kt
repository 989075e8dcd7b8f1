// Stand-in for Readium 2.x (org.readium.r2.shared.extensions): JSON reading helpers and handing a
// Publication to another screen through an Intent or a Bundle.
package org.readium.r2.shared.extensions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.publication.Publication

/** The string at [name], or null when it is absent or JSON null. */
fun JSONObject.optNullableString(name: String, remove: Boolean = false): String? =
    (opt(name) as? String ?: opt(name)?.takeIf { it != JSONObject.NULL && it !is JSONObject && it !is JSONArray }?.toString())
        .also { if (remove) this.remove(name) }

/** The integer at [name], or null when it is absent or not a whole number. */
fun JSONObject.optNullableInt(name: String, remove: Boolean = false): Int? =
    when (val value = opt(name)) {
        is Int -> value
        is Long -> value.toInt()
        is Number -> value.toDouble().takeIf { it % 1.0 == 0.0 }?.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }.also { if (remove) this.remove(name) }

fun JSONObject.optNullableDouble(name: String): Double? =
    (opt(name) as? Number)?.toDouble() ?: (opt(name) as? String)?.toDoubleOrNull()

/** Strings of an array, or of a single string value. */
fun JSONObject.optStringsFromArrayOrSingle(name: String): List<String> =
    when (val value = opt(name)) {
        is String -> listOf(value)
        is JSONArray -> (0 until value.length()).mapNotNull { value.opt(it) as? String }
        else -> emptyList()
    }

/** JSON values as Kotlin ones: objects as Map, arrays as List, JSON null dropped. */
fun JSONObject.toMap(): Map<String, Any> =
    keys().asSequence().mapNotNull { key -> unwrapJSON(opt(key))?.let { key to it } }.toMap()

fun JSONArray.toList(): List<Any> = (0 until length()).mapNotNull { unwrapJSON(opt(it)) }

internal fun unwrapJSON(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> value.toList()
    else -> value
}

/** Kotlin values back to JSON ones. */
fun wrapJSON(value: Any?): Any? = when (value) {
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), wrapJSON(v)) } }
    is List<*> -> JSONArray(value.map { wrapJSON(it) })
    is org.readium.r2.shared.JSONable -> value.toJSON()
    else -> value
}

// Publications are not Parcelable: they stay in this process, and the extras carry their key.
private const val PUBLICATION_KEY = "publicationId"
private val publications = mutableMapOf<String, Publication>()

private fun store(publication: Publication): String =
    synchronized(publications) { UUID.randomUUID().toString().also { publications[it] = publication } }

private fun find(id: String?): Publication? = id?.let { synchronized(publications) { publications[it] } }

fun Intent.putPublication(publication: Publication) {
    putExtra(PUBLICATION_KEY, store(publication))
}

/** The publication put in this intent, or null when there is none; the activity is left running. */
fun Intent.getPublicationOrNull(activity: Activity): Publication? = find(getStringExtra(PUBLICATION_KEY))

fun Bundle.putPublication(publication: Publication) {
    putString(PUBLICATION_KEY, store(publication))
}

fun Bundle.getPublicationOrNull(): Publication? = find(getString(PUBLICATION_KEY))

/** An ISO 8601 date or date-time (UTC when no offset is given), or null when unparsable. */
fun String.iso8601ToDate(): java.util.Date? = runCatching {
    java.util.Date.from(
        runCatching { java.time.OffsetDateTime.parse(this).toInstant() }.getOrNull()
            ?: runCatching { java.time.LocalDateTime.parse(this).toInstant(java.time.ZoneOffset.UTC) }.getOrNull()
            ?: java.time.LocalDate.parse(this).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
    )
}.getOrNull()

fun java.util.Date.toIso8601String(): String = toInstant().toString()
