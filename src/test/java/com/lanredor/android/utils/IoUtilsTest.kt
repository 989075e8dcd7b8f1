/*
 * Exercises IoUtils and the file extension helpers inside a JUnit temporary folder: stream and
 * file copies, a copy with progress reports that a monitor can stop, text reading and writing with
 * their failure values, asset reading, sampled bitmap decoding and zip extraction. The zip helper
 * builds archives on the fly, so each test controls its entry names, including directories, empty
 * files and a path that leaves the target. Robolectric supplies the application context for
 * assets, colors and bitmaps.
 */
package com.lanredor.android.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class IoUtilsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * 20000 bytes run past two 8192-byte chunks (16384), so a chunked copy loops three times. The
     * values wrap, because toByte keeps only the low eight bits.
     */
    private val data = ByteArray(20000) { it.toByte() }

    private fun zip(vararg entries: Pair<String, String>): File {
        // newFile fails if the name already exists, so each test builds at most one archive.
        val file = tmp.newFile("in.zip")
        ZipOutputStream(FileOutputStream(file)).use { zos ->
            for ((name, text) in entries) {
                val entry = ZipEntry(name)
                if (text.isEmpty() && !name.endsWith("/")) {
                    // stored, so the entry really has no compressed bytes
                    entry.method = ZipEntry.STORED
                    // For a STORED entry ZipOutputStream needs the size and CRC before
                    // putNextEntry. An untouched CRC32 gives the checksum of zero bytes.
                    entry.size = 0
                    entry.crc = CRC32().value
                }
                zos.putNextEntry(entry)
                zos.write(text.toByteArray())
                zos.closeEntry()
            }
        }
        return file
    }

    @Test
    fun copyAndCopyWithProgress() {
        val out = ByteArrayOutputStream()
        IoUtils.copy(ByteArrayInputStream(data), out)
        assertArrayEquals(data, out.toByteArray())

        val seen = mutableListOf<Int>()
        // The monitor allows two chunks. Once two progress values are recorded, shouldContinue
        // turns false, so the copy stops after 16384 bytes and returns false.
        val monitor = object : IoUtils.ProgressMonitor {
            override fun onProgress(progress: Int) { seen.add(progress) }
            override fun shouldContinue() = seen.size < 2
        }
        val partial = ByteArrayOutputStream()
        assertFalse(IoUtils.copyWithProgress(ByteArrayInputStream(data), partial, monitor))
        // Progress values are running byte totals, one per 8192-byte chunk.
        assertEquals(listOf(8192, 16384), seen)
        assertEquals(16384, partial.size())
        assertFalse(IoUtils.copyWithProgress(ByteArrayInputStream(data), ByteArrayOutputStream(), null))
    }

    @Test
    fun filesAndText() {
        val a = File(tmp.root, "a.bin")
        IoUtils.writeStreamToFile(ByteArrayInputStream(data), a)
        val b = File(tmp.root, "b.bin")
        IoUtils.copyFile(a, b)
        assertArrayEquals(data, b.readBytes())

        val text = File(tmp.root, "t.txt")
        // The non-ASCII é checks that writing and reading use matching charsets.
        assertTrue(IoUtils.writeText(text, "héllo"))
        assertEquals("héllo", IoUtils.readFileText(text).toString())
        // Writing into a folder that does not exist returns false. Nothing creates the parent.
        assertFalse(IoUtils.writeText(File(tmp.root, "missing/t.txt"), "x"))
        // A missing file reads as null instead of throwing.
        assertNull(IoUtils.readFileText(File(tmp.root, "none.txt")))
    }

    /** A multi-byte character across the 8192-byte chunks is read whole. */
    @Test
    fun readFileTextKeepsCharactersAcrossChunks() {
        // In UTF-8 each é takes two bytes, and the leading x moves them to odd offsets. So byte
        // 8191 starts an é whose second byte falls in the next 8192-byte chunk.
        val text = "x" + "é".repeat(5000)
        val file = File(tmp.root, "long.txt").apply { writeText(text) }
        assertEquals(text, IoUtils.readFileText(file).toString())
    }

    @Test
    fun assets() {
        // The bundled asset is only checked for being non-empty.
        val readme = IoUtils.readAssetText(context.assets, "geoid_map/README.md").toString()
        assertTrue(readme.isNotEmpty())
        val dest = File(tmp.root, "readme.md")
        IoUtils.copyAsset(context, "file:///android_asset/geoid_map/README.md", dest)
        assertEquals(readme, dest.readText())
        // A missing asset gives null.
        assertNull(IoUtils.readAssetText(context.assets, "no/such.txt"))
    }

    @Test
    fun decodeBitmaps() {
        val file = File(tmp.root, "big.png")
        FileOutputStream(file).use {
            // A 1000x800 PNG of blank pixels is large enough to trigger sampling in
            // decodeBitmapFile.
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // 800,000 pixels are past 640x480: halved once to 500x400
        val sampled = IoUtils.decodeBitmapFile(file)!!
        assertEquals(500, sampled.width)
        assertEquals(400, sampled.height)
        assertEquals(1000, IoUtils.decodeBitmapFromUri("file://" + file.path)!!.width)
        // A null input gives null.
        assertNull(IoUtils.decodeSampledBitmap(null))
    }

    @Test
    fun unzipStream() {
        // The archive has an explicit directory entry and a nested file whose folder d/e has no
        // entry of its own, so unzip has to create the parent folders.
        val zip = zip("d/" to "", "d/e/f.txt" to "f", "top.txt" to "t")
        val out = tmp.newFolder("out")
        zip.inputStream().use { IoUtils.unzip(out, it) }
        assertEquals("f", File(out, "d/e/f.txt").readText())
        assertEquals("t", File(out, "top.txt").readText())
    }

    @Test
    fun extractEntry() {
        val zip = zip("a/b.txt" to "b", "c.txt" to "c")
        val out = tmp.newFolder("out")
        // Only the named entry is written, at its path relative to the target.
        IoUtils.extractEntry(out, zip, "a/b.txt")
        assertEquals("b", File(out, "a/b.txt").readText())
        assertFalse(File(out, "c.txt").exists())
        try {
            // A name that is not in the archive throws FileNotFoundException; reaching the catch
            // is the passing path.
            IoUtils.extractEntry(out, zip, "nope.txt")
            throw AssertionError("missing entry extracted")
        } catch (expected: FileNotFoundException) {
        }
    }

    @Test
    fun unzipAllAndSkippingCss() {
        // A CSS file, a font, an empty stored file and an HTML page show which entries each
        // variant skips.
        val zip = zip("s/style.css" to "p{}", "f/font.otf" to "otf", "empty.txt" to "", "book.html" to "<p/>")
        val all = tmp.newFolder("all")
        // unzipAll keeps the CSS but, as asserted below, leaves out the .otf font.
        IoUtils.unzipAll(all, zip)
        assertTrue(File(all, "s/style.css").exists())
        assertEquals("<p/>", File(all, "book.html").readText())
        assertFalse(File(all, "f/font.otf").exists())

        val noCss = tmp.newFolder("nocss")
        // The CSS-skipping variant also leaves out the font and the empty entry.
        IoUtils.unzipAllSkippingCss(noCss, zip)
        assertEquals("<p/>", File(noCss, "book.html").readText())
        assertFalse(File(noCss, "s/style.css").exists())
        assertFalse(File(noCss, "f/font.otf").exists())
        assertFalse(File(noCss, "empty.txt").exists())
    }

    @Test
    fun entriesOutsideTheTargetAreRefused() {
        // The ../ entry sits between two normal ones, which shows where extraction stops.
        val zip = zip("ok.txt" to "ok", "../evil.txt" to "evil", "later.txt" to "l")
        val out = tmp.newFolder("out")
        try {
            // unzipAll refuses the archive with an IOException.
            IoUtils.unzipAll(out, zip)
            throw AssertionError("entry outside the target extracted")
        } catch (expected: IOException) {
        }
        // The stream variant throws nothing here. It writes ok.txt, writes nothing above out for
        // ../evil.txt and never reaches later.txt.
        zip.inputStream().use { IoUtils.unzip(out, it) }
        assertTrue(File(out, "ok.txt").exists())
        assertFalse(File(tmp.root, "evil.txt").exists())
        assertFalse(File(out, "later.txt").exists())
    }

    @Test
    fun fileUtilsExtensions() {
        // White resolves to opaque ARGB 0xFFFFFFFF, and toInt gives the signed Int a color value
        // is stored as.
        assertEquals(0xFFFFFFFF.toInt(), context.color(android.R.color.white))
        val dir = tmp.newFolder("list")
        File(dir, "a.txt").writeText("a")
        File(dir, "b.md").writeText("b")
        // The filter receives each File, and only a.txt passes it.
        assertEquals(listOf("a.txt"), dir.listFilesSafely { it.name.endsWith(".txt") }.map { it.name })
        // On a regular file listFiles yields null, and listFilesSafely turns that into an empty
        // list.
        assertEquals(emptyList<File>(), File(dir, "a.txt").listFilesSafely())
        val copy = File(dir, "c.bin")
        ByteArrayInputStream(data).copyToFile(copy)
        assertArrayEquals(data, copy.readBytes())
    }
}
