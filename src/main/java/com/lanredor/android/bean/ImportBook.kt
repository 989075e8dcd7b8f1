package com.lanredor.android.bean

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.util.mediatype.MediaType
import java.io.File

/**
 * A file to import into the library. An OPDS book brings its catalog [publication] and the [link]
 * it came from; a plain file is opened for its metadata. [displayedName] replaces the title.
 */
data class ImportBook(
    val type: Type,
    val href: String,
    val mediaType: MediaType,
    val deleteSourceFile: Boolean,
    val displayedName: String? = null,
    val sample: Boolean = false,
    val link: Link? = null,
    val publication: Publication? = null,
) {
    val asset: FileAsset get() = FileAsset(File(href), mediaType)

    enum class Type { OPDS, FILE }
}
