/*
 * Bundles an HTTP response with a file into one value.
 */
package com.lanredor.android.utils.opds.extensions

import java.io.File
import org.readium.r2.shared.util.http.HttpResponse

class DownloadedResponse(
    val response: HttpResponse,
    val file: File,
)
