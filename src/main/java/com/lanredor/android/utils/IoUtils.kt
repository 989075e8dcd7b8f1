package com.lanredor.android.utils

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.URLUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * A tool container with varied up-to-date input/output utility methods to minimize
 * boilerplate in Kotlin projects
 *
 */
object IoUtils {

    private const val TAG = "IOUtilities"

    /**
     * Shared size for chunk buffers and buffered stream wrappers.
     */
    private const val BUFFER_SIZE = 8192

    /**
     * Maximum number of pixel a Bitmap can have.
     */
    private const val MAX_PIXEL_COUNT = 640 * 480

    /**
     * Simple Monitor Interface for observing progress (and optionally interrupt) Operations
     * in: copyWithProgress, ...
     */
    interface ProgressMonitor {
        /**
         * Receives the cumulative byte count written so far, not the size of the latest chunk.
         */
        fun onProgress(progress: Int)
        /**
         * Checked after each chunk is written; returning false stops the copy with the output
         * partially written.
         */
        fun shouldContinue(): Boolean
    }

    /**
     * Closes the given closable quietly
     *
     * @param closeable object to close quietly
     */
    fun closeQuietly(closeable: Closeable?) {
        // Close failures are only printed, so calls in finally blocks never replace the exception
        // already being thrown.
        try {
            closeable?.close()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }

    /**
     * Copies all bytes from the InputStream Source to the OutputStream Target
     *
     * @param inputstream InputStream, e.g. from input file/stream or other streams
     * @param out OutputStream, e.g. to other file/stream or different outputStreams.
     */
    @Throws(IOException::class)
    fun copy(inputstream: InputStream, out: OutputStream) {
        // Neither stream is flushed or closed here; the caller owns both.
        val buf = ByteArray(BUFFER_SIZE)
        var chunk: Int
        while (inputstream.read(buf).also { chunk = it } != -1) {
            out.write(buf, 0, chunk)
        }
    }

    /**
     * Copies all bytes from the InputStream to OutputStream.
     * Read INTERRUPTABLE and REPORTS PROGRESS via Interface-Observer instance.
     *
     * - Observer is optional, if null, nothing is copied and the method returns false
     * - User can Interrupt the Operation if he says "no more" via Interface-Observer instance.
     *
     * @param inputstream
     * @param out
     * @param monitor
     * @return true if completed, false if interrupted | observer = null
     */
    @Throws(IOException::class)
    fun copyWithProgress(inputstream: InputStream, out: OutputStream, monitor: ProgressMonitor?): Boolean {
        // Shouldn't progress monitor required
        monitor ?: return false
        val buf = ByteArray(BUFFER_SIZE)
        var chunk = -1
        var sum = 0
        while (inputstream.read(buf).also { chunk = it } != -1) {
            out.write(buf, 0, chunk)
            sum += chunk
            // Reported after the write, so the value always counts bytes already handed to out.
            monitor.onProgress(sum)
            if (monitor.shouldContinue().not()) {
                // Both streams stay open on interruption; the caller must close them.
                return false
            }
        }
        return true
    }

    /**
     * Copy an asset from the Assets folder to a local File.
     *
     * @param context
     * @param assetUri
     * @param destFile
     * @throws IOException
     */
    @Throws(IOException::class)
    fun copyAsset(context: Context, assetUri: String?, destFile: File?) {
        // Violations throw IllegalArgumentException, not IOException.
        require(assetUri != null && URLUtil.isAssetUrl(assetUri)) { "Invalid Asset URI" }
        require(destFile != null) { "Null destination file" }
        // Creates an empty file if missing; an existing file's content is truncated when
        // FileOutputStream opens it.
        require(if (destFile.exists().not()) destFile.createNewFile() else true) {
            "Destination file does not exist and could not be created"
        }
        require(destFile.isFile && destFile.canWrite()) { "Destination file is a folder or is not writable" }

        var input: InputStream? = null
        var output: FileOutputStream? = null

        try {
            // Stripping the "/android_asset/" segment turns the URL path into a path relative to
            // the assets root, as AssetManager.open expects.
            input = context.assets.open(Uri.parse(assetUri).encodedPath!!.replace("/android_asset/".toRegex(), ""))
            output = FileOutputStream(destFile)
            copy(input, output)
        } finally {
            // The input is closed even when opening the output fails.
            closeQuietly(input)
            closeQuietly(output)
        }
    }

    /**
     * Copy File Source to File Destination using copy
     *
     * - Closeable close() are done "quiet" (catch + debug print)
     * - So they don't block the progress of the method
     *
     * @param srcFile File
     * @param dstFile File
     * @throws IOException if there are bugs on the path
     */
    @Throws(IOException::class)
    fun copyFile(srcFile: File, dstFile: File) {
        var input: InputStream? = null
        try {
            // A missing source file throws FileNotFoundException out of this method.
            input = BufferedInputStream(FileInputStream(srcFile), BUFFER_SIZE)
            writeStreamToFile(input, dstFile)
        } finally {
            closeQuietly(input)
        }
    }

    /**
     * Writes an InputStream locally to the local File "dstFile"
     *
     * @param in to read from
     * @param dstFile File to write
     * @throws IOException if there are bugs on the path
     */
    @Throws(IOException::class)
    fun writeStreamToFile(`in`: InputStream, dstFile: File) {
        var output: BufferedOutputStream? = null
        try {
            output = BufferedOutputStream(FileOutputStream(dstFile), BUFFER_SIZE)
            copy(`in`, output)
            // Flushing before the quiet close lets buffered write errors surface as IOException
            // instead of only being printed.
            output.flush()
        } finally {
            closeQuietly(output)
        }
    }

    /**
     * Returns a suitable version of a Bitmap from a File
     * - If the image is larger than expected, will be returned resized.
     *
     * @param file File for creating bitmap
     * @return bitmap or null if it could not be decoded
     */
    @Throws(IOException::class)
    fun decodeBitmapFile(file: File): Bitmap? {
        var inputStream: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = BufferedInputStream(FileInputStream(file), BUFFER_SIZE)
            // An OutOfMemoryError yields null; IOExceptions still propagate.
            bitmap = decodeSampledBitmap(inputStream)
        } catch (oome: OutOfMemoryError) {
            // ignore, the bitmap stay null.
        } finally {
            closeQuietly(inputStream)
        }
        return bitmap
    }

    /**
     * Returns the Bitmap from a File Uri
     *
     * @param uri Uri pointing to local File of Bitmap
     * @return bitmap or null if it could not be decoded
     * @throws IllegalArgumentException if uri is not a file uri
     */
    fun decodeBitmapFromUri(uri: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Non-file URLs throw IllegalArgumentException, which the OutOfMemoryError handler
            // does not catch.
            if (URLUtil.isFileUrl(uri).not()) {
                throw IllegalArgumentException()
            }
             bitmap = BitmapFactory.decodeFile(Uri.parse(uri).path)
        } catch (oome: OutOfMemoryError) {
            oome.printStackTrace()
        }
        return bitmap
    }
    /**
     * Returns a suitable version of a Bitmap from an inputStream
     * - If the image is larger than expected, will be returned resized.
     *
     * @param inputStream of the Bitmap to decode
     * @return Bitmap or null if inputStream is null
     */
    @Throws(IOException::class)
    fun decodeSampledBitmap(inputStream: InputStream?): Bitmap? {
        var output: BufferedOutputStream? = null
        var scaledBitmap: Bitmap? = null
        if (inputStream == null) {
            return null
        }
        try {
            // Read in stream byte data, chunk by chunk
            val buffered = BufferedInputStream(inputStream, BUFFER_SIZE)
            // The whole stream is held in memory because it must be decoded twice, once for bounds
            // and once for pixels, and a stream can be read only once.
            val stream = ByteArrayOutputStream()
            output = BufferedOutputStream(stream, BUFFER_SIZE)
            copy(buffered, output)
            output.flush()

            // Now we have byte array, we can manipulate them.
            val bytes = stream.toByteArray()
            val options = BitmapFactory.Options()

            // dont get the bitmap into memory yet, just the size and extract (height, width) of the bitmap
            options.inJustDecodeBounds = true

            // inspect the bounds, we need to do decode here since we only deal with byte data
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            var scaleX = 1
            var sampledWidth = options.outWidth // original width
            var sampledHeight = options.outHeight // original height
            // Halves both sides until the area fits 307,200 pixels: 2000x1500 goes to 1000x750,
            // then 500x375, giving inSampleSize 4. On undecodable data the bounds are -1, the loop
            // is skipped and the final decode returns null.
            while (sampledWidth * sampledHeight > MAX_PIXEL_COUNT) {
                scaleX = scaleX shl 1
                sampledWidth = sampledWidth shr 1
                sampledHeight = sampledHeight shr 1
            }

            // now resize them .. the scale factor we calculated earlier
            options.inJustDecodeBounds = false
            // scaleX is always a power of two, matching the sampling the decoder applies.
            options.inSampleSize = scaleX

            // Decode the new Bitmap as Scaled version
            scaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally {
            // Closes only the in-memory wrapper; the caller's inputStream is left open.
            closeQuietly(output)
        }
        return scaledBitmap
    }

    /**
     * Return the contents of an Assets folder file as text.
     *
     * @param am   AssetManager
     * @param file the asset that should be read
     * @return the contents of the asset, or what was read before an error
     */
    fun readAssetText(
        am: AssetManager,
                      file: String
    ): StringBuilder? {
        var ip: Reader? = null
        var text: StringBuilder? = null
        var buffer = CharArray(BUFFER_SIZE)
        var chunk = -1
        try {
            // A failure to open returns null; a failure while reading returns the text read so
            // far.
            ip = am.open(file).reader()
            text = StringBuilder()
            while (ip.read(buffer).also { chunk = it } != -1) {
                text.append(buffer, 0, chunk)
            }
        } catch (ignored: IOException) {
        } finally {
            closeQuietly(ip)
        }
        return text
    }

    fun readFileText(
        file: File
    ): StringBuilder? {
        var ip: Reader? = null
        var text: StringBuilder? = null
        var buffer = CharArray(BUFFER_SIZE)
        var chunk = -1
        try {
            // A failure to open returns null; a failure while reading returns the text read so
            // far.
            ip = FileInputStream(file).reader()
            text = StringBuilder()
            while (ip.read(buffer).also { chunk = it } != -1) {
                text.append(buffer, 0, chunk)
            }
        } catch (ignored: IOException) {
        } finally {
            closeQuietly(ip)
        }
        return text
    }

    /**
     * Unzips a zip stream to a given Destination
     *
     * @param dir  directory to store the unzipped content into
     * @param file the zip stream that should be unzipped
     */
    fun unzip(dir: File, file: InputStream) {
        try {
            // The caller keeps ownership of the input stream; entries are read sequentially from
            // it.
            val zis = ZipInputStream(file)
            var ze: ZipEntry?
            while (zis.nextEntry.also { ze = it } != null) {
                if (ze!!.isDirectory.not()) {
                    var chunk = -1
                    val buffer = ByteArray(BUFFER_SIZE)
                    val filePath: String = ze!!.name
                    // Names escaping dir, such as "../x", throw IOException, which the catch below
                    // prints, stopping extraction of the remaining entries.
                    val outFile = resolveEntryFile(dir, filePath)
                    val parentDir = outFile.parentFile
                    // Parent folders are created because a file entry may precede its directory
                    // entry or have none.
                    parentDir.mkdirs()
                    val fout = FileOutputStream(outFile)
                    val bos = BufferedOutputStream(fout, BUFFER_SIZE)
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    bos.use {
                        while (zis.read(buffer).also { chunk = it } != -1) {
                            bos.write(buffer, 0, chunk)
                        }
                        bos.flush()
                    }
                } else {
                    val filePath: String = ze!!.name
                    val folder = resolveEntryFile(dir, filePath)
                    folder.mkdir()
                }
            }
        } catch (ex: FileNotFoundException) {
            // Errors are printed and swallowed; entries already extracted stay on disk.
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * Extract a specific entry from a local compressed file to the destination directory
     *
     * @param outDir - target location
     * @param inZipFile    - this is the file that should be extracted
     * @param elementName - name of the entry inside the file
     * @throws IOException - if file is not existing or problems of writing extracted files
     */
    @Throws(FileNotFoundException::class, IOException::class, IllegalArgumentException::class)
    fun extractEntry(outDir: File?, inZipFile: File?, elementName: String) {
        if (outDir == null || inZipFile == null) throw IllegalArgumentException("File should not be null.")
        if (!outDir.exists()) throw FileNotFoundException("File does not exist: $outDir")
        if (!inZipFile.exists()) throw FileNotFoundException("File does not exist: $inZipFile")
        if (!outDir.isDirectory) throw IllegalArgumentException("Should be a directory: $outDir")
        if (!inZipFile.isFile) throw IllegalArgumentException("Should not be a directory: $inZipFile")
        if (!outDir.canWrite()) throw IllegalArgumentException("File cannot be written: $outDir")
        if (!inZipFile.canRead()) throw IllegalArgumentException("File cannot be read: $inZipFile")
        val zipFile = ZipFile(inZipFile)

        try {
            // A missing entry throws FileNotFoundException with no message.
            val entry = zipFile.getEntry(elementName) ?: throw FileNotFoundException()

            var input: BufferedInputStream? = null
            var output: BufferedOutputStream? = null
            val file = resolveEntryFile(outDir, entry.name)
            // Parent folders are created for directory entries as well as file entries.
            file.parentFile.mkdirs()
            if (entry.isDirectory.not()) {
                try {
                    input = BufferedInputStream(zipFile.getInputStream(entry), entry.compressedSize.toInt().coerceAtLeast(1))
                    val data = ByteArray(BUFFER_SIZE)
                    output = BufferedOutputStream(FileOutputStream(file), BUFFER_SIZE)
                    var byteCount = -1
                    while (input.read(data).also { byteCount = it } != -1) {
                        output.write(data, 0, byteCount)
                    }
                    output.flush()
                } finally {
                    closeQuietly(output)
                    closeQuietly(input)
                }
            } else {
                file.mkdir()
            }
        } finally {
            // The ZipFile is closed even when lookup or extraction fails.
            zipFile.close()
        }
    }

    /**
     * Unzip all Entires from a Zip File
     *
     * @param outDir Target Location
     * @param inZipFile Zipped File
     */
    @Throws(FileNotFoundException::class, IOException::class, IllegalArgumentException::class)
    fun unzipAll(outDir: File, inZipFile: File) {
        extractZipEntries(outDir, inZipFile, false)
    }

    /**
     * Unzip all entries from a Zip File except .css entries
     */
    @Throws(FileNotFoundException::class, IOException::class, IllegalArgumentException::class)
    fun unzipAllSkippingCss(outDir: File, inZipFile: File) {
        extractZipEntries(outDir, inZipFile, true)
    }

    /**
     * Resolves a zip entry name against the given directory and ensures the result stays inside it.
     */
    @Throws(IOException::class)
    private fun resolveEntryFile(dir: File, entryName: String): File {
        // Canonical paths resolve "..", "." and symbolic links before the containment check.
        val base = dir.canonicalFile
        val file = File(dir, entryName)
        val target = file.canonicalFile
        // The trailing separator keeps "/out/dirX" from passing as inside "/out/dir".
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        // An entry resolving to the directory itself, such as "./", is allowed.
        if (target != base && !target.path.startsWith(prefix)) {
            throw IOException("Entry is outside of the target directory: $entryName")
        }
        // The check uses the canonical path, but the returned file is built from dir and the raw
        // name.
        return file
    }

    @Throws(FileNotFoundException::class, IOException::class, IllegalArgumentException::class)
    private fun extractZipEntries(outputDirectory: File?, sourceCompressedFile: File?, skipCss: Boolean) {
        if (outputDirectory == null || sourceCompressedFile == null) throw IllegalArgumentException("File should not be null.")
        if (!outputDirectory.exists()) throw FileNotFoundException("File does not exist: $outputDirectory")
        if (!sourceCompressedFile.exists()) throw FileNotFoundException("File does not exist: $sourceCompressedFile")
        if (!outputDirectory.isDirectory) throw IllegalArgumentException("Should be a directory: $outputDirectory")
        if (!sourceCompressedFile.isFile) throw IllegalArgumentException("Should not be a directory: $sourceCompressedFile")
        if (!outputDirectory.canWrite()) throw IllegalArgumentException("File cannot be written: $outputDirectory")
        if (!sourceCompressedFile.canRead()) throw IllegalArgumentException("File cannot be read: $sourceCompressedFile")
        val zipFile = ZipFile(sourceCompressedFile)
        try {
            val entries = zipFile.entries()
            // Reused for each entry; both are closed in the finally block before the next entry
            // opens them.
            var input: BufferedInputStream? = null
            var output: BufferedOutputStream? = null
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val file = resolveEntryFile(outputDirectory, entry.name)
                // Parents are created before the skip checks, so skipped entries can still leave
                // empty folders.
                file.parentFile.mkdirs()
                if (entry.isDirectory.not()) {
                    // Entries with no compressed bytes are skipped, so no file is created for
                    // them, and the buffer size below is always positive.
                    if (entry.compressedSize > 0) { // skip empty entries
                        // skip css ?
                        if (skipCss && entry.name.endsWith(".css")) {
                            continue
                        }
                        // .otf font entries are never extracted
                        if(entry.name.endsWith(".otf")){
                            continue
                        }
                        try {
                            input = BufferedInputStream(
                                zipFile.getInputStream(entry),
                                entry.compressedSize.toInt()
                            )
                            val data = ByteArray(BUFFER_SIZE)
                            output = BufferedOutputStream(FileOutputStream(file), BUFFER_SIZE)
                            var byteCount = -1
                            while (input.read(data).also { byteCount = it } != -1) {
                                output.write(data, 0, byteCount)
                            }
                            output.flush()
                        } finally {
                            closeQuietly(output)
                            closeQuietly(input)
                        }
                    }
                } else {
                    // Directory entries are always created, even when every file in them was
                    // skipped.
                    file.mkdir()
                }
            }
        } finally {
            zipFile.close()
        }
    }

    /**
     * Writes a text (String) to a newly created file.
     * - If the file exists, it will be overwritten.
     * - On false, the file was not overwritten/created.
     *
     * @param file the file that will be written to.
     * @param sourceString the string that should be written
     * @return <code>true</code> on success, <code>false</code> on error.
     */
    fun writeText(file: File, sourceString: String): Boolean {
        // Any exception, such as a missing parent folder, yields false.
        try {
            val out = FileOutputStream(file)
            // Kotlin's toByteArray encodes as UTF-8 by default.
            val buffer = sourceString.toByteArray()
            out.use { it.write(buffer) }
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }
}
