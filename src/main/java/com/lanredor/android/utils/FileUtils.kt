/*
 * Extensions that resolve a color resource, list a directory's files with an optional filter, and
 * copy an input stream to a file path.
 */
package com.lanredor.android.utils

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileFilter
import java.io.FileNotFoundException
import java.io.InputStream

@ColorInt
fun Context.color(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

/**
 * This method returns the result of listFiles(). If an IO error occurs,
 * an empty list is returned.
 */
fun File.listFilesSafely(filter: FileFilter? = null): List<File> {
    // listFiles returns null for a non-directory or an I/O error, and that null becomes an empty
    // list.
    return (if (filter == null) listFiles() else listFiles(filter))?.toList() ?: emptyList()
}

@Throws(FileNotFoundException::class)
fun InputStream.copyToFile(file: File) {
    copyToPath(file.path)
}

@Throws(FileNotFoundException::class)
fun InputStream.copyToPath(path: String) {
    // Both streams are closed afterwards, including the caller's input.
    use { input ->
        File(path).outputStream().use { output ->
            input.copyTo(output)
        }
    }
}
