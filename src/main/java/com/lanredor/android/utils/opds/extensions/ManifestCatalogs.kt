package com.lanredor.android.utils.opds.extensions

import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationCollection

/**
 * Subcollections of type "catalogs", or an empty list.
 */
fun Manifest.catalogs(): List<PublicationCollection> {
    // A missing key yields an empty list, never null.
    return subcollections["catalogs"] ?: emptyList()
}
