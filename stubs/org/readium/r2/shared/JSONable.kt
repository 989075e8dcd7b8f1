// Stand-in for Readium 2.x (org.readium.r2.shared): JSONable, the JSON serialisation of the models.
package org.readium.r2.shared

import org.json.JSONArray
import org.json.JSONObject

interface JSONable {
    fun toJSON(): JSONObject
}

fun List<JSONable>.toJSON(): JSONArray = JSONArray(map { it.toJSON() })
