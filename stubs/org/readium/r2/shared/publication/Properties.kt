// Stand-in for Readium 2.x (org.readium.r2.shared.publication): Properties, the free-form properties
// of a Link, JSON values kept as Kotlin ones (objects as Map, arrays as List).
package org.readium.r2.shared.publication

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.extensions.toMap
import org.readium.r2.shared.extensions.wrapJSON

@Parcelize
data class Properties(
    val otherProperties: @RawValue Map<String, Any> = emptyMap()
) : JSONable, Parcelable {

    operator fun get(key: String): Any? = otherProperties[key]

    override fun toJSON(): JSONObject = wrapJSON(otherProperties) as JSONObject

    companion object {
        fun fromJSON(json: JSONObject?): Properties = Properties(json?.toMap() ?: emptyMap())
    }
}
