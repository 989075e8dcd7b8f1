package com.lanredor.android.utils.opds.extensions

import org.readium.r2.shared.opds.Availability
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.availability
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * The link a publication opens as an OPDS entry: its self or alternate link to an OPDS 1 entry or
 * an OPDS 2 publication; null when it has none.
 */
fun Publication.findOpenLink(): Link? = links.firstOrNull { link ->
    (link.rels.contains("self") || link.rels.contains("alternate")) &&
        link.mediaType.matchesAny(MediaType.OPDS1_ENTRY, MediaType.OPDS2_PUBLICATION)
}

/**
 * Picks a publication's links by what they do.
 */
object LinkUtils {
    private const val ACQUISITION_REL = "http://opds-spec.org/acquisition"
    private const val OPEN_ACCESS_REL = "http://opds-spec.org/acquisition/open-access"
    private const val BORROW_REL = "http://opds-spec.org/acquisition/borrow"
    private const val SAMPLE_REL = "http://opds-spec.org/acquisition/sample"

    fun getPublicationLink(publication: Publication): Link? = publication.findOpenLink()

    /** A plain or open-access acquisition of a web page, read in the browser; never a buy page. */
    fun getReadOnlineLink(publication: Publication): Link? =
        publication.links.firstOrNull { (it.rels.contains(ACQUISITION_REL) || it.rels.contains(OPEN_ACCESS_REL)) && it.mediaType.isHtml }

    /** A plain or open-access acquisition. */
    fun getAcquisitionLink(publication: Publication): Link? =
        publication.links.firstOrNull { it.rels.contains(ACQUISITION_REL) || it.rels.contains(OPEN_ACCESS_REL) }

    fun getBorrowLink(publication: Publication): Link? =
        publication.links.firstOrNull { it.rels.contains(BORROW_REL) }

    fun getSampleLink(publication: Publication): Link? =
        publication.links.firstOrNull { it.rels.contains(SAMPLE_REL) }

    /** An acquisition ends in an Adobe ACS fulfillment document, which the app can't open. */
    fun needsAcsFulfillment(publication: Publication): Boolean =
        publication.links.any { it.isOpdsAcquisition && it.finalMediaType().matches(MediaType.ACSM) }

    /** The user holds a place in the queue of its borrow link. */
    fun isOnHold(publication: Publication): Boolean =
        getBorrowLink(publication)?.properties?.availability?.state == Availability.State.RESERVED
}
