/*
 * Reads an optional start and end date from a metadata map.
 */
package com.lanredor.android.bean.opds

import java.util.Date
import org.readium.r2.shared.extensions.iso8601ToDate

/**
 * Rights period of an audiobook, from the metadata key `http://www.feedbooks.com/audiobooks/rights`.
 */
data class R2AudiobookRights(
    val start: Date?,
    val end: Date?
) {
    companion object {
        fun fromJSON(json: Map<String, Any?>?): R2AudiobookRights? {
            // A null map gives null. A missing or non-string "start" or "end" gives a null date,
            // but the object is still returned.
            json ?: return null
            return R2AudiobookRights(
                start = (json["start"] as? String)?.iso8601ToDate(),
                end = (json["end"] as? String)?.iso8601ToDate()
            )
        }
    }
}
