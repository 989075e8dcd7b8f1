package com.lanredor.android.data.database.bean

/** What a stored publication keeps: only its manifest (read online) or its whole package. */
enum class PublicationVersion {
    MANIFEST, PACKAGE
}
