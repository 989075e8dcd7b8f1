// Stand-in for Readium 2.x (org.readium.r2.shared.publication.asset): FileAsset, a publication file
// with its known media type.
package org.readium.r2.shared.publication.asset

import org.readium.r2.shared.util.mediatype.MediaType
import java.io.File

class FileAsset(val file: File, val mediaType: MediaType? = null) {
    val name: String get() = file.name
}
