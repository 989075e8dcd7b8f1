package com.lanredor.android.bean.config

import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableString

/** A publication shipped with the app: an asset name under publications/ or a URL. */
data class Publication(
    val href: String,
    val sample: String?,
) {
    companion object {
        fun fromJSON(json: JSONObject): Publication =
            Publication(json.optString("href"), json.optNullableString("sample"))
    }
}
