/*
 * Maps schema.org type URIs to constants. fromType returns the constant whose uri equals the
 * string exactly, or null for null or an unknown type.
 */
package com.lanredor.android.utils.opds.extensions

/**
 * The schema.org types a publication's metadata `@type` names.
 */
enum class SchemaOrgType(val uri: String) {
    BOOK("http://schema.org/Book"),
    AUDIOBOOK("http://schema.org/Audiobook"),
    NEWSPAPER("http://schema.org/Newspaper"),
    PERIODICAL("http://schema.org/Periodical"),
    MOVIE("http://schema.org/Movie");

    companion object {
        fun fromType(type: String?): SchemaOrgType? =
            values().firstOrNull { it.uri == type }
    }
}
