/*
 * Decides how to open a link: fetches its href, shows OPDS or JSON responses in the OPDS screen,
 * and hands any other content to the URL opener.
 */
package com.lanredor.android.widgets

import androidx.fragment.app.FragmentActivity
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.opds.extensions.createDefault
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import timber.log.Timber

internal class OpenLinkCoroutine(
    private val context: FragmentActivity,
    private val link: Link,
    private val opds: OPDSUtilities,
) {
    suspend fun run() {
        val client = HttpClient.createDefault(context, true)
        val request = HttpRequest(link.href)
        client.fetch(request)
            .onFailure {
                // Fetch failures are only logged; the user gets no feedback.
                Timber.e(it)
            }
            .onSuccess {
                // The fetched response's media type, not the link's declared type, picks the
                // target.
                if (it.response.mediaType.isOpds || it.response.mediaType.isJson) {
                    OPDSActivity.startWithLink(context, link)
                } else {
                    opds.openUrl(link.href, context)
                }
            }
    }
}
