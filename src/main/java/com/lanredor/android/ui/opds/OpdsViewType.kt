package com.lanredor.android.ui.opds

import org.readium.r2.shared.util.mediatype.MediaType

/**
 * The OPDS version a response is read with: V1 for Atom XML, V2 for JSON.
 */
enum class OpdsViewType {
    V1, V2;

    companion object {
        /** An XML type (an OPDS 1 feed or entry, any Atom or XML) gives V1, anything else V2. */
        fun fromMediaType(mediaType: MediaType): OpdsViewType =
            if (mediaType.subtype == "xml" || mediaType.structuredSyntaxSuffix == "+xml") V1 else V2
    }
}
