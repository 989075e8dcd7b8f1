/*
 * A configured catalog source read from JSON, with a name, href, type, optional localized
 * description and position, and a permissions level that defaults to WRITE when built directly.
 */
package com.lanredor.android.bean.config

import com.lanredor.android.data.database.bean.Catalog.Permissions
import com.lanredor.android.utils.extensions.map
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableInt
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.publication.LocalizedString

data class Catalog(
    val name: String,
    val href: String,
    val type: String,
    val description: LocalizedString?,
    val position: Int?,
    val permissions: Permissions = Permissions.WRITE,
) {
    companion object {
        /**
         * Absent string keys become empty strings, while an absent position yields null; the
         * description object, which may be missing, is passed to LocalizedString.fromJSON as is.
         */
        fun fromJSON(json: JSONObject): Catalog {
            return Catalog(
                name = json.optString("name"),
                href = json.optString("href"),
                type = json.optString("type"),
                description = LocalizedString.fromJSON(json.optJSONObject("description")),
                position = json.optNullableInt("position"),
                permissions = Permissions.Converter().fromString(json.optNullableString("permissions"))
            )
        }

        /**
         * Element conversion is delegated to fromJSON through the project's map extension.
         */
        fun fromJSONArray(json: JSONArray): List<Catalog> {
            return json.map(::fromJSON)
        }
    }
}
