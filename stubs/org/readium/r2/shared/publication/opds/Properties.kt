// Stand-in for Readium 2.x (org.readium.r2.shared.publication.opds): the OPDS extensions of a link's
// Properties and of a Publication.
package org.readium.r2.shared.publication.opds

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.extensions.wrapJSON
import org.readium.r2.shared.opds.Acquisition
import org.readium.r2.shared.opds.Availability
import org.readium.r2.shared.opds.Holds
import org.readium.r2.shared.opds.Price
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication

private fun Properties.json(key: String): Any? = wrapJSON(this[key])

/** Number of items of the linked collection, fractions truncated; null when absent or negative. */
val Properties.numberOfItems: Int?
    get() = (this["numberOfItems"] as? Number)?.toInt()?.takeIf { it >= 0 }

val Properties.price: Price?
    get() = Price.fromJSON(json("price") as? JSONObject)

/** The acquisitions needed before the linked resource (key `indirectAcquisition`). */
val Properties.indirectAcquisitions: List<Acquisition>
    get() = when (val value = json("indirectAcquisition")) {
        is JSONObject -> listOfNotNull(Acquisition.fromJSON(value))
        is JSONArray -> Acquisition.fromJSONArray(value)
        else -> emptyList()
    }

val Properties.holds: Holds?
    get() = Holds.fromJSON(json("holds") as? JSONObject)

val Properties.availability: Availability?
    get() = Availability.fromJSON(json("availability") as? JSONObject)

/** The link to the authentication document the linked resource needs. */
val Properties.authenticate: Link?
    get() = Link.fromJSON(json("authenticate") as? JSONObject)

/** The links of the publication's `images` collections. */
val Publication.images: List<Link>
    get() = subcollections["images"]?.flatMap { it.links } ?: emptyList()
