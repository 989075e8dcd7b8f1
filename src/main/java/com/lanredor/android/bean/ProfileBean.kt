package com.lanredor.android.bean

/**
 * A library account's profile document (`application/opds-profile+json`), parsed by Gson.
 */
data class ProfileBean(
    val name: String? = null,
    val email: String? = null,
    val holds: Count? = null,
    val loans: Count? = null
) {
    /** How many of [total] are still [available]. */
    data class Count(val available: Int = 0, val total: Int = 0)
}
