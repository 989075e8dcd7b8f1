/*
 * Reads metadata from publication files and opens stored EPUBs in the reader, through one instance
 * built from the application context. open(asset) picks a reader by media type. EPUBs go to
 * readEpub, which reads container.xml to find the package document and walks both with parse. RWPM
 * files are read as JSON manifests, and packaged formats from their manifest.json entry. PDFs get
 * only a title from their file name. Errors come back as Try failures rather than thrown
 * exceptions.
 */
package com.lanredor.android.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Xml
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.reading.EpubActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.shared.UserException
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Opens publication files for their metadata, and stored publications in the reader. Nothing is
 * decrypted: an LCP-protected file shows only what its manifest says in clear.
 */
class PublicationOpener private constructor(private val context: Context) {

    companion object {
        /** The stored MPublication handed to the reader. */
        const val EXTRA_PUBLICATION = "publication"

        /**
         * Only the application context is kept (see getInstance), so the static field holds no
         * activity.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PublicationOpener? = null

        /**
         * The first null check skips the lock once an instance exists; the second, inside
         * synchronized, stops two threads from each building one.
         */
        fun getInstance(context: Context): PublicationOpener =
            instance ?: synchronized(this) {
                instance ?: PublicationOpener(context.applicationContext).also { instance = it }
            }

        /**
         * With namespace processing on, the parser reports these URIs, so matching works whatever
         * prefix a document uses.
         */
        private const val OPF_NS = "http://www.idpf.org/2007/opf"
        private const val DC_NS = "http://purl.org/dc/elements/1.1/"
    }

    /**
     * An EPUB's metadata comes from its container and package document, an RWPM's from its
     * manifest, a PDF's title from its file name. [allowUserInteraction] would let a protected
     * file ask for its passphrase; nothing here asks.
     */
    suspend fun open(asset: FileAsset, allowUserInteraction: Boolean): Try<Publication, UserException> =
        withContext(Dispatchers.IO) {
            try {
                val file = asset.file
                // The asset's type comes first, then a guess from the file path. BINARY matches no
                // branch below, so the file is reported as an invalid publication.
                val mediaType = asset.mediaType ?: MediaType.ofFile(file.path) ?: MediaType.BINARY
                val manifest = when {
                    // use closes the ZipFile even when reading throws.
                    mediaType.matches(MediaType.EPUB) -> ZipFile(file).use { readEpub(it) }
                    mediaType.isRwpm -> Manifest.fromJSON(JSONObject(file.readText()))
                    mediaType.matchesAny(MediaType.READIUM_AUDIOBOOK, MediaType.READIUM_WEBPUB,
                        MediaType.LCP_PROTECTED_AUDIOBOOK, MediaType.ZAB) -> ZipFile(file).use { zip ->
                        zip.getEntry("manifest.json")?.let { Manifest.fromJSON(JSONObject(zip.getInputStream(it).reader().readText())) }
                    }
                    mediaType.matchesAny(MediaType.PDF, MediaType.LCP_PROTECTED_PDF) ->
                        Manifest(metadata = Metadata(localizedTitle = LocalizedString(file.nameWithoutExtension)))
                    else -> null
                }
                // A null manifest means an unsupported type or a missing structure. Any exception,
                // such as a bad zip, bad JSON or an IO error, becomes book_import_failed with its
                // cause.
                if (manifest == null) Try.failure(UserException(R.string.invalid_publication))
                else Try.success(Publication(manifest))
            } catch (e: Exception) {
                Try.failure(UserException(R.string.book_import_failed, e))
            }
        }

    /** The package document named by META-INF/container.xml; its cover image becomes a "cover" link. */
    private fun readEpub(zip: ZipFile): Manifest? {
        // Without container.xml the file is not read as an EPUB and open reports it invalid.
        val container = zip.getEntry("META-INF/container.xml") ?: return null
        var opfPath: String? = null
        // Only the first rootfile's full-path is kept.
        parse(zip.getInputStream(container)) { parser ->
            if (parser.name == "rootfile" && opfPath == null) opfPath = parser.getAttributeValue(null, "full-path")
        }
        val opfEntry = opfPath?.let { zip.getEntry(it) } ?: return null
        // Item hrefs are relative to the package document. With "OEBPS/content.opf", base is
        // "OEBPS/" and "images/c.jpg" becomes "OEBPS/images/c.jpg". With "content.opf" at the
        // root, base is empty.
        val base = opfPath!!.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }

        // Dublin Core element name to its texts, in document order.
        val dc = mutableMapOf<String, MutableList<String>>()
        // Identifier text by its id attribute, so the package's unique-identifier can pick one.
        val identifiers = mutableMapOf<String?, String>()
        var uniqueId: String? = null
        var coverId: String? = null
        // Manifest item id to its href and media type; a repeated id keeps the last item.
        val items = mutableMapOf<String, Pair<String, String?>>()
        var coverHref: String? = null
        var coverType: String? = null
        parse(zip.getInputStream(opfEntry)) { parser ->
            when {
                parser.namespace == OPF_NS && parser.name == "package" -> uniqueId = parser.getAttributeValue(null, "unique-identifier")
                // An EPUB 2 cover names a manifest item id; it is resolved only after all items
                // are read.
                parser.namespace == OPF_NS && parser.name == "meta" && parser.getAttributeValue(null, "name") == "cover" ->
                    coverId = parser.getAttributeValue(null, "content")
                parser.namespace == OPF_NS && parser.name == "item" -> {
                    val href = base + parser.getAttributeValue(null, "href")
                    val type = parser.getAttributeValue(null, "media-type")
                    items[parser.getAttributeValue(null, "id")] = href to type
                    // An EPUB 3 item with the cover-image property; if several have it, the last
                    // one wins.
                    if (parser.getAttributeValue(null, "properties")?.split(" ")?.contains("cover-image") == true) {
                        coverHref = href
                        coverType = type
                    }
                }
                parser.namespace == DC_NS -> {
                    val id = parser.getAttributeValue(null, "id")
                    // nextText reads the element's text and leaves the parser at its end tag.
                    val text = parser.nextText().trim()
                    dc.getOrPut(parser.name) { mutableListOf() }.add(text)
                    if (parser.name == "identifier") identifiers[id] = text
                }
            }
        }
        // The cover-image property takes precedence. The meta cover is a fallback and counts only
        // if its id names a listed item.
        if (coverHref == null) coverId?.let { items[it] }?.let { (href, type) -> coverHref = href; coverType = type }
        // The identifier is the one the package's unique-identifier names, else the first
        // dc:identifier. The title falls back to the zip's file name, extension included.
        val metadata = Metadata(
            identifier = identifiers[uniqueId] ?: dc["identifier"]?.firstOrNull(),
            localizedTitle = LocalizedString(dc["title"]?.firstOrNull() ?: zip.name.substringAfterLast('/')),
            languages = dc["language"].orEmpty(),
            description = dc["description"]?.firstOrNull(),
            authors = dc["creator"].orEmpty().map { Contributor(LocalizedString(it)) },
            publishers = dc["publisher"].orEmpty().map { Contributor(LocalizedString(it)) },
        )
        // The links list is empty when no cover was found.
        val links = coverHref?.let { listOf(Link(href = it, type = coverType, rels = setOf("cover"))) }.orEmpty()
        return Manifest(metadata = metadata, links = links)
    }

    /** Calls [onStartTag] on each start tag of the XML document, namespaces resolved. */
    private fun parse(input: InputStream, onStartTag: (XmlPullParser) -> Unit) {
        input.use {
            val parser = Xml.newPullParser()
            // The parser then reports the namespace URI and the local name without its prefix,
            // which the checks in readEpub rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            // A null encoding lets the parser detect it from the document.
            parser.setInput(it, null)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) onStartTag(parser)
            }
        }
    }

    /** EPUBs open in the reader; the reader reads no other kind, so those get a message. */
    fun open(activity: FragmentActivity, publication: MPublication) {
        // Only an EPUB whose href is an existing file opens. A MANIFEST-version row holds a link
        // in href, so it gets the message.
        if (publication.mediaType.matches(MediaType.EPUB) && File(publication.href).isFile) {
            activity.startActivity(Intent(activity, EpubActivity::class.java).putExtra(EXTRA_PUBLICATION, publication))
        } else {
            ToastHelper.showMessage(activity, activity.getString(R.string.publication_cannot_open))
        }
    }

    /** The open button's title for a stored copy of what [link] acquires. */
    fun getButtonText(link: Link?): String =
        getOpenButtonTitle(link?.mediaType ?: MediaType.BINARY)

    /**
     * Audiobook types, packaged or as a manifest, get "play"; every other type gets "read".
     */
    fun getOpenButtonTitle(mediaType: MediaType): String = context.getString(
        if (mediaType.matchesAny(MediaType.READIUM_AUDIOBOOK, MediaType.READIUM_AUDIOBOOK_MANIFEST,
                MediaType.LCP_PROTECTED_AUDIOBOOK, MediaType.ZAB)) R.string.play
        else R.string.read
    )
}
