/*
 * Checks that getOrCreate, given a property reference and its receiver, runs the factory only when
 * the property is null, stores the result and returns the stored value on later calls.
 */
package com.lanredor.android.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class LazyPropertyTest {

    private var cached: String? = null

    @Test
    fun getOrCreateStoresTheFirstValue() {
        var calls = 0
        assertEquals("a", getOrCreate(this::cached, this) { calls++; "a" })
        // This factory would give "b", but it never runs because cached is already set.
        assertEquals("a", getOrCreate(this::cached, this) { calls++; "b" })
        assertEquals("a", cached)
        assertEquals(1, calls)
    }
}
