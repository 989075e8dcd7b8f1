package com.lanredor.android.bean.config

import android.content.Context
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableString

/** One onboarding step of the branding config. */
sealed class Onboarding : Parcelable {

    /** Offers to add the catalog at [source]; [image] names a drawable shown above. */
    @Parcelize
    data class AddCatalog(val source: String, val image: String?) : Onboarding() {
        fun imageId(context: Context): Int? =
            image?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }?.takeIf { it != 0 }
    }

    /** Offers the publications of the feed at [url]. */
    @Parcelize
    data class AddPublications(val url: String) : Onboarding()

    companion object {
        /** Null for an unknown "type". */
        fun fromJSON(json: JSONObject): Onboarding? = when (json.optString("type")) {
            "addCatalog" -> AddCatalog(json.optString("source"), json.optNullableString("image"))
            "addPublications" -> AddPublications(json.optString("url"))
            else -> null
        }
    }
}
