// Stand-in for Readium 2.x (org.readium.r2.shared.opds): the OPDS model filled by the OPDS 1 and 2
// parsers (feeds, groups, facets) and the OPDS link properties (price, acquisitions, holds, availability).
package org.readium.r2.shared.opds

import java.net.URL
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.extensions.iso8601ToDate
import org.readium.r2.shared.extensions.optNullableDouble
import org.readium.r2.shared.extensions.optNullableInt
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.extensions.toIso8601String
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.toJSON
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.shared.util.logging.log

/** A parsed OPDS document: a [feed], or a single [publication]; [type] is the OPDS version (1 or 2). */
data class ParseData(val feed: Feed?, val publication: Publication?, val type: Int)

data class OpdsMetadata(
    var title: String,
    var numberOfItems: Int? = null,
    var itemsPerPage: Int? = null,
    var currentPage: Int? = null,
    var modified: Date? = null
)

class Feed(val title: String, val type: Int, val href: URL) {
    var metadata: OpdsMetadata = OpdsMetadata(title = title)
    var links: MutableList<Link> = mutableListOf()
    var facets: MutableList<Facet> = mutableListOf()
    var groups: MutableList<Group> = mutableListOf()
    var publications: MutableList<Publication> = mutableListOf()
    var navigation: MutableList<Link> = mutableListOf()
}

class Group(val title: String) {
    var metadata: OpdsMetadata = OpdsMetadata(title = title)
    var links: MutableList<Link> = mutableListOf()
    var publications: MutableList<Publication> = mutableListOf()
    var navigation: MutableList<Link> = mutableListOf()
}

class Facet(val title: String) {
    var metadata: OpdsMetadata = OpdsMetadata(title = title)
    var links: MutableList<Link> = mutableListOf()
}

data class Price(val currency: String, val value: Double) : JSONable {

    override fun toJSON(): JSONObject = JSONObject().put("currency", currency).put("value", value)

    companion object {
        /** `{currency, value}`; null (with a warning) when either is missing or the value is negative. */
        fun fromJSON(json: JSONObject?, warnings: WarningLogger? = null): Price? {
            json ?: return null
            val currency = json.optNullableString("currency")
            val value = json.optNullableDouble("value")?.takeIf { it >= 0 }
            if (currency == null || value == null) {
                warnings?.log(Price::class.java, "[currency] and [value] are required", json)
                return null
            }
            return Price(currency, value)
        }
    }
}

data class Acquisition(val type: String, val children: List<Acquisition> = emptyList()) : JSONable {

    override fun toJSON(): JSONObject = JSONObject().apply {
        put("type", type)
        if (children.isNotEmpty()) put("child", children.toJSON())
    }

    companion object {
        /** `{type, child: [...]}`; null (with a warning) without a `type`. */
        fun fromJSON(json: JSONObject?, warnings: WarningLogger? = null): Acquisition? {
            json ?: return null
            val type = json.optNullableString("type")
            if (type == null) {
                warnings?.log(Acquisition::class.java, "[type] is required", json)
                return null
            }
            return Acquisition(type, fromJSONArray(json.optJSONArray("child"), warnings))
        }

        fun fromJSONArray(json: JSONArray?, warnings: WarningLogger? = null): List<Acquisition> =
            json?.let { a -> (0 until a.length()).mapNotNull { fromJSON(a.optJSONObject(it), warnings) } } ?: emptyList()
    }
}

data class Holds(val total: Int? = null, val position: Int? = null) : JSONable {

    override fun toJSON(): JSONObject = JSONObject().putOpt("total", total).putOpt("position", position)

    companion object {
        /** `{total, position}`, negative numbers dropped. */
        fun fromJSON(json: JSONObject?): Holds? = json?.let {
            Holds(it.optNullableInt("total")?.takeIf { n -> n >= 0 }, it.optNullableInt("position")?.takeIf { n -> n >= 0 })
        }
    }
}

data class Availability(val state: State, val since: Date? = null, val until: Date? = null) : JSONable {

    enum class State(val value: String) {
        AVAILABLE("available"), UNAVAILABLE("unavailable"), RESERVED("reserved"), READY("ready");

        companion object {
            fun from(value: String?): State? = values().firstOrNull { it.value == value }
        }
    }

    override fun toJSON(): JSONObject = JSONObject().put("state", state.value)
        .putOpt("since", since?.toIso8601String()).putOpt("until", until?.toIso8601String())

    companion object {
        /** `{state, since, until}` with ISO 8601 dates; null (with a warning) without a known state. */
        fun fromJSON(json: JSONObject?, warnings: WarningLogger? = null): Availability? {
            json ?: return null
            val state = State.from(json.optNullableString("state"))
            if (state == null) {
                warnings?.log(Availability::class.java, "[state] is required", json)
                return null
            }
            return Availability(
                state,
                json.optNullableString("since")?.iso8601ToDate(),
                json.optNullableString("until")?.iso8601ToDate()
            )
        }
    }
}
