/*
 * Groups helpers that inspect Readium OPDS links and publications, format catalog metadata for
 * display, and open catalogs or external URLs. Most methods are pure checks over a link's rels and
 * media type, built on the private hasRel test and the rel constants in the companion object. One
 * shared instance per process comes from getInstance, and it keeps the context passed on first
 * use. openCatalog is the only suspending path: it may fetch a catalog to learn its media type,
 * store that type, and then launch either an external viewer or the OPDS screen.
 */
package com.lanredor.android.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.utils.opds.extensions.createHttpClient
import java.text.NumberFormat
import java.util.Locale
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.firstWithRel
import org.readium.r2.shared.publication.opds.images
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * The constructor is private, so callers must go through getInstance; the stored context is used
 * for resources, the database, HTTP clients and starting activities.
 */
class OPDSUtilities private constructor(private val context: Context) {

    /**
     * Exact string match against the link's rel set, so case or trailing differences make the test
     * fail.
     */
    private fun hasRel(link: Link, rel: String): Boolean {
        return link.rels.contains(rel)
    }

    private fun isRelated(link: Link): Boolean {
        return hasRel(link, RELATED_REL)
    }

    private fun isReplies(link: Link): Boolean {
        return hasRel(link, REPLIES_REL)
    }

    fun findSampleLink(links: List<Link>): Link? {
        return links.firstWithRel(SAMPLE_REL)
    }

    /**
     * Joins names with a comma and no space by appending a comma after each name and removing the
     * last one, so ["A", "B"] gives "A,B" and an empty list gives "".
     */
    fun joinContributorNames(contributors: List<Contributor>): String {
        val sb = StringBuilder()
        for (contributor in contributors) {
            sb.append(contributor.name + ",")
        }
        if (sb.length > 0) {
            sb.deleteCharAt(sb.length - 1)
        }
        return sb.toString()
    }

    /**
     * Picks a cover by falling through in order: the first image 260 wide, then the last image 110
     * wide, then any first image, then a link with the image or "cover" rel, and finally the
     * publication's own "cover" rel lookup.
     */
    fun findCoverLink(publication: Publication): Link? {
        var cover = publication.images
            .find { link -> link.width == 260 }
        if (cover != null) {
            return cover
        }
        cover = publication.images
            .lastOrNull { link -> link.width == 110 }
        if (cover != null) {
            return cover
        }
        cover = publication.images.firstOrNull()
        if (cover != null) {
            return cover
        }
        cover = publication.links
            .find { link -> link.rels.contains(IMAGE_REL) || link.rels.contains("cover") }
        if (cover != null) {
            return cover
        }
        return publication.linkWithRel("cover")
    }

    /**
     * Same comma joining as joinContributorNames, but over display names from DisplayFormatter,
     * and an empty list returns null instead of "".
     */
    fun getLanguageNames(context: Context, language: List<String>): String? {
        val sb = StringBuilder()
        for (lang in language) {
            sb.append(DisplayFormatter.getLanguageName(context, lang) + ",")
        }
        if (sb.length > 0) {
            sb.deleteCharAt(sb.length - 1)
        }
        if (sb.length > 0) {
            return sb.toString()
        }
        return null
    }

    /**
     * The currency format always uses the German locale, so 4.5 formats as "4,50 €" whatever the
     * device locale is; if formatting throws, the plain Double text such as "4.5" is returned.
     */
    fun formatPrice(price: Double): String {
        return try {
            NumberFormat.getCurrencyInstance(Locale.GERMANY).format(price)
        } catch (e: Exception) {
            price.toString()
        }
    }

    fun findOpdsLink(links: List<Link>): Link? {
        return links.find { it.mediaType.matches(MediaType.OPDS2) }
    }

    fun findReturnLink(links: List<Link>): Link? {
        return links.find { link -> hasRel(link, RETURN_REL) }
    }

    fun findSearchLink(links: List<Link>): Link? {
        return links.find { link ->
            link.mediaType.matches(MediaType.OPDS2) && link.rels.contains(SEARCH_REL)
        }
    }

    /**
     * Because && binds tighter than ||, any link with the self rel matches whatever its media
     * type, while an alternate link matches only when it is an OPDS 1 entry.
     */
    fun findSelfLink(links: List<Link>): Link? {
        return links.find { link ->
            link.rels.contains(SELF_REL) || link.rels.contains(ALTERNATE_REL)
                    && link.mediaType.matches(MediaType.OPDS1_ENTRY)
        }
    }

    /**
     * Prefers the small image here, the reverse of findCoverLink: the first image 110 wide, then
     * the last one 260 wide, then the first image, then a thumbnail or "cover" rel link, else
     * null.
     */
    fun getCoverUrl(publication: Publication): String? {
        val cover = publication.images
            .find { link -> link.width == 110 }
        if (cover != null) {
            return cover.href
        }
        val largeCover = publication.images
            .lastOrNull { link -> link.width == 260 }
        if (largeCover != null) {
            return largeCover.href
        }
        val firstCover = publication.images.firstOrNull()
        if (firstCover != null) {
            return firstCover.href
        }
        val coverLink = publication.links
            .find { link ->
                link.rels.contains("http://opds-spec.org/image/thumbnail") || link.rels.contains("cover")
            }
        if (coverLink != null) {
            return coverLink.href
        }
        return null
    }

    /**
     * A null link is never an acquisition; otherwise either the acquisition rel or an OPDS 1 type
     * whose kind parameter is "acquisition" is enough.
     */
    fun isAcquisition(link: Link?): Boolean {
        if (link != null) {
            if (link.rels.contains(ACQUISITION_REL)) {
                return true
            }
            if (link.mediaType.matches(MediaType.OPDS1) && link.mediaType.parameters["kind"] == "acquisition") {
                return true
            }
        }
        return false
    }

    fun isSampleLink(link: Link): Boolean {
        return hasRel(link, SAMPLE_REL)
    }

    fun isAudiobook(link: Link): Boolean {
        return link.mediaType.matches(MediaType.READIUM_AUDIOBOOK)
    }

    fun isAudiobookManifest(link: Link): Boolean {
        return link.rels.contains(ACQUISITION_REL) && link.mediaType.matches(MediaType.READIUM_AUDIOBOOK_MANIFEST)
    }

    /**
     * A link without a title or media type is never treated as navigation, even when its rels
     * would otherwise match.
     */
    fun isNavigationLink(link: Link?): Boolean {
        val type = link?.mediaType
        val title = link?.title
        if (link == null || title == null || type == null) {
            return false
        }
        // Related links count only when they point to HTML, OPDS or a publication, while the
        // recommended, featured, same-author and same-series rels below count for any media type.
        if (isRelated(link) && (type.isHtml || type.isOpds || type.isPublication)) {
            return true
        }
        if (hasRel(link, RECOMMENDED_REL)
            || hasRel(link, FEATURED_REL)
            || hasRel(link, SAME_AUTHOR_REL)
            || hasRel(link, SAME_SERIES_REL)) {
            return true
        }
        if (type.isHtml || type.isOpds) {
            if (hasRel(link, "Author Search")) {
                return true
            }
            if (hasRel(link, "All Romance Ebooks")) {
                return true
            }
            if (hasRel(link, "authorprofile")) {
                return true
            }
            if (hasRel(link, "author")) {
                return true
            }
            if (hasRel(link, "author1")) {
                return true
            }
        }
        // Replies links qualify only as HTML.
        return isReplies(link) && type.isHtml
    }

    fun openLink(link: Link, activity: FragmentActivity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link.href)
        activity.startActivity(intent)
    }

    /**
     * When the type is already stored, no network request is made; types other than HTML, OPDS1
     * and OPDS2 fall through and nothing opens.
     */
    suspend fun openCatalog(catalog: Catalog) {
        var catalogType = catalog.catalogType
        if (catalogType == null) {
            // Unknown catalog type: fetch the catalog once to detect and store its media type
            val httpClient = HttpClient.createHttpClient(
                context,
                anonymous = true,
                catalogId = catalog.id
            )
            var mediaType: String
            // The fetch is anonymous and tied to this catalog's id; on failure getOrThrow rethrows
            // the fetch error, so the database is left unchanged and openCatalog exits with that
            // exception.
            val response = httpClient.fetch(HttpRequest(catalog.href))
            mediaType = if (response.isSuccess) {
                Try.success(response.getOrThrow().response.mediaType.toString())
            } else {
                Try.failure(response.exceptionOrNull()!!)
            }.getOrThrow()

            // Persisting the detected media type means later calls for this catalog can skip the
            // fetch, as long as they read the updated catalog row.
            CantookDatabase.getInstance(context).catalogDao().updateMediaType(catalog.id, mediaType)

            // The type is derived from the same string that was stored, so the database and the
            // branch below agree.
            catalogType = Catalog.Type.fromMediaType(mediaType)
        }

        when (catalogType) {
            Catalog.Type.HTML -> openUrl(catalog.href, context)
            Catalog.Type.OPDS1, Catalog.Type.OPDS2 -> OPDSActivity.startActivity(context, catalog)
            else -> {}
        }
    }

    fun openUrl(url: String, context: Context) {
        ExternalLinkOpener.open(url, context)
    }

    /**
     * Maps OPDS 1 media types to one integer resource and OPDS 2, authentication and plain JSON to
     * another; null or any other type yields null.
     */
    fun getLinkType(mediaType: MediaType?): Int? {
        return when (mediaType) {
            MediaType.OPDS1, MediaType.OPDS1_ENTRY -> context.resources.getInteger(R.integer.link_type_opds_one)
            MediaType.OPDS2, MediaType.OPDS2_PUBLICATION, MediaType.OPDS_AUTHENTICATION, MediaType.JSON -> context.resources.getInteger(R.integer.link_type_opds_two)
            else -> null
        }
    }

    companion object {
        private var instance: OPDSUtilities? = null

        /**
         * Double-checked creation under a class lock; the context from the first call is kept for
         * the life of the process, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): OPDSUtilities {
            if (instance == null) {
                synchronized(OPDSUtilities::class.java) {
                    if (instance == null) {
                        instance = OPDSUtilities(context)
                    }
                }
            }
            return instance!!
        }

        //Image
        const val IMAGE_REL = "http://opds-spec.org/image"
        const val THUMBNAIL_REL = "http://opds-spec.org/image/thumbnail"
        const val COVER_REL = "cover"

        //Self
        const val SELF_REL = "self"
        const val ALTERNATE_REL = "alternate"

        //Acquisition
        const val ACQUISITION_REL = "http://opds-spec.org/acquisition"

        /* buy indicates that the target entry or feed can be purchased.*/
        const val BUY_REL = "http://opds-spec.org/acquisition/buy"

        /* sample indicates that the target entry or feed is a sample of the content that can be purchased.*/
        const val SAMPLE_REL = "http://opds-spec.org/acquisition/sample"

        /* borrow indicates that the target entry is borrowable.*/
        const val BORROW_REL = "http://opds-spec.org/acquisition/borrow"

        /* subscribe indicates that the target entry or feed can be subscribed to.*/
        const val SUBSCRIBE_REL = "http://opds-spec.org/acquisition/subscribe"

        const val CATALOG_REL = "http://opds-spec.org/catalog"
        const val NEXT_REL = "next"
        const val SEARCH_REL = "search"
        const val RECOMMENDED_REL = "http://opds-spec.org/recommended"
        const val RELATED_REL = "related"
        const val REPLIES_REL = "replies"
        const val RETURN_REL = "return"
        const val FEATURED_REL = "http://opds-spec.org/featured"
        const val SAME_AUTHOR_REL = "http://www.feedbooks.com/opds/same_author"

        const val SAME_SERIES_REL = "http://www.feedbooks.com/opds/same_series"

        const val SHELF_REL = "http://opds-spec.org/shelf"
        const val HISTORY_REL = "http://opds-spec.org/history"
        const val WISHLIST_REL = "http://opds-spec.org/wishlist"
        const val WISHLIST_ITEM_REL = "http://opds-spec.org/wishlist/item"
        const val SUBSCRIPTIONS_REL = "http://opds-spec.org/subscriptions"

        private const val IMPLICIT_AUTH_REL = "http://opds-spec.org/auth/oauth/implicit"
        private const val PASSWORD_AUTH_REL = "http://opds-spec.org/auth/oauth/password"
        private const val BASIC_AUTH_REL = "http://opds-spec.org/auth/basic"
        /**
         * Lists the three supported authentication rels in a fixed order: implicit OAuth, password
         * OAuth, then basic.
         */
        val AUTH_TYPES = listOf(IMPLICIT_AUTH_REL, PASSWORD_AUTH_REL, BASIC_AUTH_REL)
    }
}
