package com.lanredor.android.utils

import android.content.Context
import java.io.File

/** Files of the app's own storage: downloads on their way to the library, and the library itself. */
class FileStorage(private val context: Context) {

    /** A new empty file in the cache, ending with ".[extension]" when one is given. */
    fun createTempFile(extension: String? = null): File {
        val dir = File(context.cacheDir, "downloads").apply { mkdirs() }
        return File.createTempFile("download", extension?.let { ".$it" }, dir)
    }

    /** Where the library keeps its files, e.g. "publications" or "covers". */
    fun directory(name: String): File = File(context.filesDir, name).apply { mkdirs() }
}
