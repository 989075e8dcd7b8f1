package com.lanredor.android.utils.json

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
        assertEquals(listOf(Item("a", 2)), JsonUtils.fromJson<List<Item>>("""[{"name":"a","count":2}]"""))
        assertNull(JsonUtils.fromJson<List<Item>>("""{"name":"""))
    }
}
