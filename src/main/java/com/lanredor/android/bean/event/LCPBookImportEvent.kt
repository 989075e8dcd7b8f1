package com.lanredor.android.bean.event

import java.io.File
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

/** A downloaded LCP licence [file] to import, with the passphrase hash that may open it. */
class LCPBookImportEvent(
    val file: File,
    val hashedPassphrase: String?,
    val sourceLink: Link?,
    val publication: Publication?,
)
