/*
 * Parses an OPDS authentication document from JSON, raw bytes or an HTTP response into a
 * parcelable model holding an id, title, optional description, accepted authentication entries and
 * links. fetchAuthenticationDocument downloads the body and hands it to fromJson, as fromBytes
 * does for bytes, so fromJson is the one place where validation happens. Callers then pick an
 * entry with getAuthentication, which tries a requested type first and then the order of
 * OPDSUtilities.AUTH_TYPES, and read the profile link through firstLinkByMediaType.
 */
package com.lanredor.android.ui.opds.auth

import android.content.Context
import android.os.Parcelable
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.opds.extensions.invoke
import com.lanredor.android.utils.opds.extensions.opdsProfile
import kotlinx.android.parcel.Parcelize
import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.firstWithMediaType
import org.readium.r2.shared.publication.firstWithRel
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.fetchWithDecoder
import org.readium.r2.shared.util.logging.ConsoleWarningLogger
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.shared.util.logging.log
import org.readium.r2.shared.util.mediatype.MediaType
import java.io.Serializable

@Parcelize
data class AuthenticationDocument(
    val id: String,
    val title: String,
    val description: String? = null,
    val authentications: List<Authentication> = emptyList(),
    val links: List<Link> = emptyList()
) : Parcelable {

    /**
     * Optional field captions for a login form; each stays null when the entry has no labels
     * object or leaves out that key.
     */
    data class Labels(
        val login: String? = null,
        val password: String? = null
    ) : Serializable

    @Parcelize
    data class Authentication(
        val type: String,
        val labels: Labels = Labels(),
        val links: List<Link> = emptyList()
    ) : Parcelable

    /** First supported authentication from available ones. */
    fun getAuthentication(type: String? = null): Authentication? {
        (listOfNotNull(type) + OPDSUtilities.AUTH_TYPES)
            .firstNotNullOfOrNull { findAuthentication(it) }
            ?.let { return it }

        // Reached only when neither the requested type nor any type in OPDSUtilities.AUTH_TYPES
        // matches. The requested type is tried before that list, in list order. Falls back to the
        // first parsed entry, or null when there are none.
        return authentications.firstOrNull()
    }

    /**
     * Exact string match; when several entries share a type, the earliest parsed one wins.
     */
    private fun findAuthentication(type: String): Authentication? =
        authentications.firstOrNull { it.type == type }

    /**
     * Returns null when no link carries the media type built by MediaType.opdsProfile().
     */
    fun firstLinkByMediaType(): Link? =
        links.firstWithMediaType(MediaType.opdsProfile())

    companion object {
        // Requests the URL with useCache set to false and decodes the body through fromJson with
        // the default console warning logger.
        suspend fun fetchAuthenticationDocument(context: Context, url: String): Try<AuthenticationDocument, HttpException> {
            return HttpClient(context = context, useCache = false)
                .fetchWithDecoder(
                    HttpRequest(
                        url = url
                    )
                ) {
                    val text = String(it.body, Charsets.UTF_8)
                    // The JSONObject constructor throws on malformed text, and a null from
                    // fromJson (missing id, title or authentication) is turned into an exception
                    // too, so the decoder never returns null.
                    fromJson(JSONObject(text)) ?: throw Exception("Invalid Authentication Document response")
                }
        }

        fun fromBytes(json: ByteArray, warnings: WarningLogger? = ConsoleWarningLogger()): AuthenticationDocument? =
            try {
                fromJson(JSONObject(json.toString(Charsets.UTF_8)), warnings)
            } catch (e: Exception) {
                // Catches any parse error, logs it and returns null; passing null for warnings
                // turns off all logging here and in fromJson.
                warnings?.log(AuthenticationDocument::class.java, "Malformed response: $e")
                null
            }

        fun fromJson(json: JSONObject, warnings: WarningLogger? = ConsoleWarningLogger()): AuthenticationDocument? {
            val authentications = mutableListOf<Authentication>()
            val id = json.optNullableString("id")
            val title = json.optNullableString("title")
            val authenticationJSON = json.optJSONArray("authentication")

            // isNullOrBlank also rejects whitespace-only values, so {"id":"
            // ","title":"T","authentication":[]} yields null.
            if (id.isNullOrBlank() || title.isNullOrBlank() || authenticationJSON == null) {
                warnings?.log(AuthenticationDocument::class.java, "[id], [title] and [authentication] are required", json)
                return null
            }

            for (i in 0 until authenticationJSON.length()) {
                // Each entry has its own try: a non-object element makes getJSONObject throw,
                // which is logged and skips only that entry.
                try {
                    val authentication = authenticationJSON.getJSONObject(i)
                    val type = authentication.optNullableString("type")
                    if (type.isNullOrBlank()) {
                        warnings?.log(Authentication::class.java, "[type] is required", authentication)
                        continue
                    }
                    val labelsJSON = authentication.optJSONObject("labels")
                    val labels = Labels(
                        login = labelsJSON?.optNullableString("login"),
                        password = labelsJSON?.optNullableString("password")
                    )
                    val links = Link.fromJSONArray(authentication.optJSONArray("links"), warnings = warnings)
                    // OAuth flows need a link with rel authenticate; for example, entries
                    // [implicit OAuth without that link, another valid entry] leave only the
                    // second.
                    if (type in listOf("http://opds-spec.org/auth/oauth/implicit", "http://opds-spec.org/auth/oauth/password") &&
                        links.firstWithRel("authenticate") == null) {
                        warnings?.log(Authentication::class.java, "OAuth Authentication Flow without an authenticate link", authentication)
                        continue
                    }
                    authentications.add(Authentication(type, labels, links))
                } catch (e: Exception) {
                    // Logs the whole document rather than the failing entry.
                    warnings?.log(Authentication::class.java, e.localizedMessage ?: e.toString(), json)
                }
            }
            // An empty list only produces a warning; the document is still returned, and
            // getAuthentication then yields null.
            if (authentications.isEmpty()) {
                warnings?.log(AuthenticationDocument::class.java, "No valid Authentication object in the Authentication Document", json)
            }

            return AuthenticationDocument(
                id = id,
                title = title,
                description = json.optNullableString("description"),
                authentications = authentications,
                links = Link.fromJSONArray(json.optJSONArray("links"))
            )
        }
    }
}
