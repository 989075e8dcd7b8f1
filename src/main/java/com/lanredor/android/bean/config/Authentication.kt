/*
 * A Parcelable record for one configured authentication entry, so it can be passed between Android
 * components; the companion builds it from JSON, and direct construction defaults permissions to
 * DELETE.
 */
package com.lanredor.android.bean.config

import android.os.Parcelable
import com.lanredor.android.data.database.bean.Authentication.Permissions
import com.lanredor.android.utils.extensions.map
import kotlinx.android.parcel.Parcelize
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableString

@Parcelize
data class Authentication(
    val catalogHref: String?,
    val identifier: String,
    val title: String,
    val type: String,
    val permissions: Permissions = Permissions.DELETE,
) : Parcelable {

    companion object {
        /**
         * A missing identifier, title or type becomes an empty string, because optString returns
         * "" for absent keys, while catalogHref stays null; the permissions text, possibly null,
         * goes to Permissions.Converter.
         */
        fun fromJSON(json: JSONObject): Authentication {
            return Authentication(
                catalogHref = json.optNullableString("catalogHref"),
                identifier = json.optString("identifier"),
                title = json.optString("title"),
                type = json.optString("type"),
                permissions = Permissions.Converter().fromString(json.optNullableString("permissions"))
            )
        }

        fun fromJSONArray(json: JSONArray): List<Authentication> {
            // Each element is converted by fromJSON through the project's JSONArray map extension.
            return json.map(::fromJSON)
        }
    }
}
