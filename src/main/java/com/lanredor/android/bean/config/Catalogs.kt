/*
 * Parses the catalogs configuration block into an enabled flag that defaults to true, a single
 * flag that defaults to false, and the sources list.
 */
package com.lanredor.android.bean.config

import com.lanredor.android.utils.extensions.map
import org.json.JSONObject

data class Catalogs(
    val enabled: Boolean = true,
    val sources: List<Source>,
    val single: Boolean = false,
) {
    companion object {
        fun fromJSON(json: JSONObject): Catalogs {
            val sources = mutableListOf<Source>()
            // Collect every parsed source entry into the list
            json.optJSONArray("sources").map { Source.fromJSON(it)?.let { source -> sources.add(source) } }
            return Catalogs(
                json.optBoolean("enabled", true),
                sources,
                json.optBoolean("single", false),
            )
        }
    }
}
