package com.lanredor.android.utils

import kotlin.reflect.KMutableProperty0

/**
 * Returns the value of [property]. When it is null, the value is checked again while holding the
 * lock of [owner], and if still null it is created with [factory] and stored on [property].
 */
inline fun <reified T> getOrCreate(
    property: KMutableProperty0<T?>, owner: Any, noinline factory: () -> T
): T {
    var value = property.get()
    // The second read under the lock keeps a racing thread from running [factory] twice; the cast
    // is safe because the value is non-null by then.
    if (value == null) {
        synchronized(owner) {
            value = property.get()
            if (value == null) {
                value = factory()
                property.set(value)
            }
        }
    }
    return value as T
}
