/*
 * Checks JsonUtils.fromJson with a reified generic list type, and the JSONArray?.map extension.
 */
package com.lanredor.android.utils.json

import com.lanredor.android.utils.extensions.map
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilsTest {

    data class Item(val name: String, val count: Int)

    @Test
    fun parsesGenericTypesAndGivesNullOnBadJson() {
        /**
         * The type argument carries the element type, so the list holds Item objects that compare
         * equal to the expected one.
         */
        assertEquals(listOf(Item("a", 2)), JsonUtils.fromJson<List<Item>>("""[{"name":"a","count":2}]"""))
        /**
         * Truncated JSON gives null instead of an exception.
         */
        assertNull(JsonUtils.fromJson<List<Item>>("""{"name":"""))
    }

    /** JSONArray?.map keeps the objects only; a missing array gives none. */
    @Test
    fun mapsTheObjectsOfAnArray() {
        // The number, the string and the null in the array are skipped, because only JSON objects
        // reach the lambda.
        assertEquals(listOf("a"), JSONArray("""[{"name":"a"},3,"b",null]""").map { it.getString("name") })
        assertEquals(emptyList<String>(), (null as JSONArray?).map { it.toString() })
    }
}
