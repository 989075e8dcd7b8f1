/*
 * Adds media type helpers: a parsed OPDS profile type and a test for whether a type is one of a
 * fixed set of packaged publication formats.
 */
package com.lanredor.android.utils.opds.extensions

import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Shortcut for parsing `application/opds-profile+json`.
 */
fun MediaType.Companion.opdsProfile(): MediaType =
    MediaType.parse("application/opds-profile+json")!!

/**
 * Utility function to test if the [MediaType] is a PackagedPublication.
 */
val MediaType.isPackagedPublication: Boolean
    get() {
        // True when this type matches any one of the ten listed types.
        return matchesAny(
            MediaType.READIUM_AUDIOBOOK,
            MediaType.READIUM_WEBPUB,
            MediaType.DIVINA,
            MediaType.EPUB,
            MediaType.PDF,
            MediaType.LCP_PROTECTED_AUDIOBOOK,
            MediaType.LCP_PROTECTED_PDF,
            MediaType.CBZ,
            MediaType.ZAB,
            MediaType.LPF
        )
    }
