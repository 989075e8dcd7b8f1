// Stand-in for Readium 2.x (org.readium.r2.shared.util.mediatype): MediaType, a parsed media type with
// its parameters, matching, the constants the app names, and sniffing a local file.
package org.readium.r2.shared.util.mediatype

import java.io.File
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MediaType private constructor(
    val type: String,
    val subtype: String,
    /** Parameters, with lower-cased keys. */
    val parameters: Map<String, String>
) {

    /** Canonical form: `type/subtype` then the parameters sorted by key. */
    override fun toString(): String =
        "$type/$subtype" + parameters.toSortedMap().entries.joinToString("") { ";${it.key}=${it.value}" }

    override fun equals(other: Any?): Boolean = other is MediaType && other.toString() == toString()

    override fun hashCode(): Int = toString().hashCode()

    /** True when [other] is this type or a narrower one: same type and subtype (or `*`), and each of
     * this type's parameters present in [other]. */
    fun contains(other: MediaType?): Boolean {
        other ?: return false
        if ((type != "*" && type != other.type) || (subtype != "*" && subtype != other.subtype)) return false
        return parameters.all { (k, v) -> other.parameters[k] == v }
    }

    /** True when either type contains the other, so parameters present on one side only are ignored. */
    fun matches(other: MediaType?): Boolean = contains(other) || other?.contains(this) == true

    fun matches(other: String?): Boolean = matches(parse(other))

    fun matchesAny(vararg others: MediaType?): Boolean = others.any { matches(it) }

    val structuredSyntaxSuffix: String? get() = subtype.substringAfterLast('+', "").takeIf { it.isNotEmpty() }?.let { "+$it" }

    val isJson: Boolean get() = matches(JSON) || structuredSyntaxSuffix == "+json"
    val isOpds: Boolean get() = matchesAny(OPDS1, OPDS1_ENTRY, OPDS2, OPDS2_PUBLICATION, OPDS_AUTHENTICATION)
    val isHtml: Boolean get() = matchesAny(HTML, XHTML)
    val isRwpm: Boolean get() = matchesAny(READIUM_AUDIOBOOK_MANIFEST, DIVINA_MANIFEST, READIUM_WEBPUB_MANIFEST)
    val isPublication: Boolean
        get() = matchesAny(
            READIUM_AUDIOBOOK, READIUM_AUDIOBOOK_MANIFEST, CBZ, DIVINA, DIVINA_MANIFEST, EPUB, LCP_PROTECTED_AUDIOBOOK,
            LCP_PROTECTED_PDF, LPF, PDF, W3C_WPUB_MANIFEST, READIUM_WEBPUB, READIUM_WEBPUB_MANIFEST, ZAB
        )

    companion object {

        /** Parses `type/subtype;key=value...`; null when the string is not a media type. */
        fun parse(string: String?): MediaType? {
            val parts = string?.split(';')?.map { it.trim() } ?: return null
            val names = parts[0].lowercase(Locale.ROOT).split('/')
            if (names.size != 2 || names.any { it.isEmpty() || it.any { c -> c.isWhitespace() || c in "\"(),:<>@[]\\=" } }) return null
            val parameters = parts.drop(1).mapNotNull { p ->
                val key = p.substringBefore('=', "").trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                var value = p.substringAfter('=').trim().removeSurrounding("\"")
                if (key == "charset") value = value.uppercase(Locale.ROOT)
                key to value
            }.toMap()
            return MediaType(names[0], names[1], parameters)
        }

        private fun of(string: String): MediaType = parse(string)!!

        val ACSM = of("application/vnd.adobe.adept+xml")
        val BINARY = of("application/octet-stream")
        val CBZ = of("application/vnd.comicbook+zip")
        val DIVINA = of("application/divina+zip")
        val DIVINA_MANIFEST = of("application/divina+json")
        val EPUB = of("application/epub+zip")
        val HTML = of("text/html")
        val JSON = of("application/json")
        val LCP_LICENSE_DOCUMENT = of("application/vnd.readium.lcp.license.v1.0+json")
        val LCP_PROTECTED_AUDIOBOOK = of("application/audiobook+lcp")
        val LCP_PROTECTED_PDF = of("application/pdf+lcp")
        val LPF = of("application/lpf+zip")
        val OPDS1 = of("application/atom+xml;profile=opds-catalog")
        val OPDS1_ENTRY = of("application/atom+xml;type=entry;profile=opds-catalog")
        val OPDS2 = of("application/opds+json")
        val OPDS2_PUBLICATION = of("application/opds-publication+json")
        val OPDS_AUTHENTICATION = of("application/opds-authentication+json")
        val PDF = of("application/pdf")
        val READIUM_AUDIOBOOK = of("application/audiobook+zip")
        val READIUM_AUDIOBOOK_MANIFEST = of("application/audiobook+json")
        val READIUM_WEBPUB = of("application/webpub+zip")
        val READIUM_WEBPUB_MANIFEST = of("application/webpub+json")
        val W3C_WPUB_MANIFEST = of("application/x.readium.w3c.wpub+json")
        val XHTML = of("application/xhtml+xml")
        val ZAB = of("application/x.readium.zab+zip")
        val ZIP = of("application/zip")
        val XML = of("application/xml")

        private val extensions: Map<String, MediaType> by lazy {
            mapOf(
                "epub" to EPUB, "pdf" to PDF, "lcpl" to LCP_LICENSE_DOCUMENT, "audiobook" to READIUM_AUDIOBOOK,
                "lcpa" to LCP_PROTECTED_AUDIOBOOK, "lcpdf" to LCP_PROTECTED_PDF, "webpub" to READIUM_WEBPUB,
                "divina" to DIVINA, "cbz" to CBZ, "lpf" to LPF, "zab" to ZAB, "acsm" to ACSM, "zip" to ZIP,
                "html" to HTML, "xhtml" to XHTML, "json" to JSON
            )
        }

        /** Known types, the narrower ones first, so that a hint is mapped onto the app's constants. */
        private val known: List<MediaType> by lazy {
            listOf(
                OPDS1_ENTRY, OPDS1, OPDS2_PUBLICATION, OPDS2, OPDS_AUTHENTICATION, LCP_LICENSE_DOCUMENT, ACSM, EPUB, PDF,
                LCP_PROTECTED_AUDIOBOOK, LCP_PROTECTED_PDF, READIUM_AUDIOBOOK, READIUM_AUDIOBOOK_MANIFEST, READIUM_WEBPUB,
                READIUM_WEBPUB_MANIFEST, DIVINA, DIVINA_MANIFEST, W3C_WPUB_MANIFEST, CBZ, LPF, ZAB, HTML, XHTML, JSON, ZIP
            )
        }

        private fun canonical(mediaType: MediaType?): MediaType? =
            mediaType?.let { m -> known.firstOrNull { it.contains(m) } }

        /**
         * Sniffs the media type of a local file from its content first, then from the [mediaType] and
         * [fileExtension] hints (the file's own extension when none is given); null when unknown.
         */
        suspend fun ofFile(path: String, mediaType: String? = null, fileExtension: String? = null): MediaType? =
            ofFile(File(path), mediaType, fileExtension)

        // This stub reads the content before weighing the hints, so recognised content overrides a
        // different hint unless that content is only generic ZIP, JSON or XML. Readium instead
        // tries the hints first and reads the content only when the hints give no answer. An
        // unknown file also gives null here, where Readium falls back on the media types
        // registered with the system.
        suspend fun ofFile(file: File, mediaType: String? = null, fileExtension: String? = null): MediaType? =
            withContext(Dispatchers.IO) {
                val extension = (fileExtension ?: file.extension).lowercase(Locale.ROOT)
                val hint = parse(mediaType)
                // A generic ZIP, JSON or XML content gives way to a narrower hint.
                val sniffed = sniffContent(file)
                sniffed?.takeUnless { it == ZIP || it == JSON || it == XML }
                    ?: canonical(hint)
                    ?: extensions[extension]
                    ?: sniffed
                    ?: hint
            }

        private fun sniffContent(file: File): MediaType? {
            if (!file.isFile) return null
            val head = ByteArray(1024).let { buf -> buf.copyOf(file.inputStream().use { it.read(buf) }.coerceAtLeast(0)) }
            if (head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) return sniffZip(file)
            val text = String(head, Charsets.UTF_8).trimStart('\uFEFF', ' ', '\n', '\r', '\t')
            return when {
                text.startsWith("%PDF-") -> PDF
                text.startsWith("{") -> runCatching { sniffJson(JSONObject(file.readText())) }.getOrNull()
                text.startsWith("<") -> sniffXml(file.readText())
                else -> null
            }
        }

        private fun sniffZip(file: File): MediaType? = runCatching {
            ZipFile(file).use { zip ->
                fun text(name: String) = zip.getEntry(name)?.let { e -> zip.getInputStream(e).use { String(it.readBytes()) } }
                val names = zip.entries().toList().filterNot { it.isDirectory }.map { it.name }
                val lcp = names.contains("license.lcpl") || names.contains("META-INF/license.lcpl")
                text("mimetype")?.trim()?.let { parse(it) }?.let { return@use canonical(it) ?: it }
                if (names.contains("META-INF/container.xml")) return@use EPUB
                text("manifest.json")?.let { json ->
                    when (sniffJson(JSONObject(json))) {
                        READIUM_AUDIOBOOK_MANIFEST -> if (lcp) LCP_PROTECTED_AUDIOBOOK else READIUM_AUDIOBOOK
                        DIVINA_MANIFEST -> DIVINA
                        READIUM_WEBPUB_MANIFEST ->
                            if (lcp && JSONObject(json).optJSONArray("readingOrder")?.optJSONObject(0)?.optString("type")
                                    ?.let { PDF.matches(it) } == true) LCP_PROTECTED_PDF
                            else READIUM_WEBPUB
                        else -> null
                    }
                }?.let { return@use it }
                if (names.contains("publication.json")) return@use LPF
                val exts = names.map { it.substringAfterLast('.', "").lowercase(Locale.ROOT) }
                    .filterNot { it in setOf("xml", "txt", "json", "acbf") || it.isEmpty() }
                when {
                    exts.isNotEmpty() && exts.all { it in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "tif", "tiff") } -> CBZ
                    exts.isNotEmpty() && exts.all { it in setOf("mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus", "wav", "flac", "mp4", "asx", "pls", "m3u", "m3u8", "xspf") } -> ZAB
                    else -> ZIP
                }
            }
        }.getOrNull()

        /** Recognises a JSON document from its keys. */
        private fun sniffJson(json: JSONObject): MediaType {
            val metadata = json.optJSONObject("metadata")
            val selfType = json.optJSONArray("links")?.let { links ->
                (0 until links.length()).mapNotNull { links.optJSONObject(it) }
                    .firstOrNull { link -> link.opt("rel").let { it == "self" || (it is JSONArray && it.toString().contains("\"self\"")) } }
                    ?.optString("type")
            }
            val conformsTo = (metadata?.opt("conformsTo") ?: json.opt("conformsTo"))?.toString().orEmpty() +
                metadata?.optString("@type").orEmpty()
            return when {
                json.has("id") && json.has("issued") && json.has("provider") && json.has("encryption") -> LCP_LICENSE_DOCUMENT
                json.has("authentication") && json.has("id") -> OPDS_AUTHENTICATION
                metadata != null && listOf("navigation", "groups", "publications", "facets", "catalogs").any { json.has(it) } -> OPDS2
                metadata != null && OPDS2_PUBLICATION.matches(selfType) -> OPDS2_PUBLICATION
                metadata != null && (json.has("readingOrder") || json.has("spine")) -> when {
                    conformsTo.contains("audiobook", ignoreCase = true) || conformsTo.contains("schema.org/Audiobook") -> READIUM_AUDIOBOOK_MANIFEST
                    conformsTo.contains("divina", ignoreCase = true) -> DIVINA_MANIFEST
                    else -> READIUM_WEBPUB_MANIFEST
                }
                metadata != null && json.has("@context") && json.toString().contains("w3.org/ns/wp-context") -> W3C_WPUB_MANIFEST
                else -> JSON
            }
        }

        /** Recognises Atom feeds and entries and HTML from the root element. */
        private fun sniffXml(text: String): MediaType? {
            val root = Regex("<([A-Za-z_][\\w:.-]*)[\\s>/]").findAll(text)
                .map { it.groupValues[1] }.firstOrNull() ?: return null
            val name = root.substringAfter(':').lowercase(Locale.ROOT)
            val atom = text.contains("http://www.w3.org/2005/Atom")
            return when {
                name == "feed" && atom -> OPDS1
                name == "entry" && atom -> OPDS1_ENTRY
                name == "html" -> if (text.contains("http://www.w3.org/1999/xhtml")) XHTML else HTML
                else -> XML
            }
        }
    }
}
