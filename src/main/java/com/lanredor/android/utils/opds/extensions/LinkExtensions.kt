package com.lanredor.android.utils.opds.extensions

import android.content.Context
import com.lanredor.android.R
import com.lanredor.android.utils.opds.anyMatch
import org.readium.r2.shared.opds.Acquisition
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.opds.indirectAcquisitions
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Order matters: an audiobook manifest also counts as RWPM, so it must be tested before isRwpm to
 * get the play label.
 */
fun Link.actionTitle(context: Context): String = when {
    mediaType.matches(MediaType.READIUM_AUDIOBOOK_MANIFEST) -> context.getString(R.string.play)
    mediaType.isRwpm -> context.getString(R.string.read)
    else -> context.getString(R.string.download)
}

/**
 * Links with no rels are always dropped; an empty prefix keeps every other link.
 */
fun List<Link>.filterByRelPrefix(prefix: String): List<Link> =
    filter { link ->
        link.rels.any { it.startsWith(prefix) }
    }

fun List<Link>.firstWithMediaTypes(vararg mediaTypes: MediaType): Link? =
    this.firstOrNull { link -> link.mediaType.matchesAny(*mediaTypes) }

/**
 * First media type found among the acquisitions, looking at nested children before each acquisition's own type.
 */
fun acquisitionMediaType(acquisitions: List<Acquisition>): MediaType? {
    // Depth-first: a child's parsable type wins over its parent's, and unparsable types are
    // skipped, so the first match found is returned.
    for (acquisition in acquisitions) {
        acquisitionMediaType(acquisition.children)?.let {
            return@acquisitionMediaType it
        }

        MediaType.parse(acquisition.type)?.let {
            return@acquisitionMediaType it
        }
    }
    return null
}

/**
 * Falls back to the link's own type when no indirect acquisition gives a parsable one.
 */
fun Link.finalMediaType(): MediaType =
    acquisitionMediaType(properties.indirectAcquisitions)
        ?: mediaType

/**
 * [Link] is an LCP Acquisition Link.
 */
val Link.isLcpAcquisition: Boolean
    get() = isOpdsAcquisition && mediaType.matches(
        org.readium.r2.shared.util.mediatype.MediaType.LCP_LICENSE_DOCUMENT
    )

/**
 * [Link] is some kind of OPDS acquisition Link.
 */
val Link.isOpdsAcquisition: Boolean
    get() = rels.anyMatch { it.startsWith("http://opds-spec.org/acquisition") }

/**
 * [Link] is an OPDS Borrow Link.
 */
val Link.isOpdsBorrow: Boolean
    get() = rels.contains("http://opds-spec.org/acquisition/borrow")

/**
 * Value of the link's "present" property, false when it is missing.
 */
val Link.isPresent: Boolean
    get() = properties["present"] as Boolean? ?: false
