package com.lanredor.android.utils.opds

/**
 * Whether any element matches [predicate].
 */
fun <T> Iterable<T>.anyMatch(predicate: (T) -> Boolean): Boolean =
    any(predicate)
