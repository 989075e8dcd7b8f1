package com.lanredor.android.utils.extensions

import org.json.JSONArray
import org.json.JSONObject

/** The objects of this array, transformed; elements that are no objects are skipped, and null gives none. */
fun <R> JSONArray?.map(transform: (JSONObject) -> R): List<R> =
    this?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(transform) } }
        ?: emptyList()
