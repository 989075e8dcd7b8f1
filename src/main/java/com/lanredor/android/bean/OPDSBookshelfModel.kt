/*
 * Holds one shelf of OPDS feed content with its paging and retry links, and gives it an id and a
 * flattened publication list taken from an override or from the parsed feed.
 */
package com.lanredor.android.bean

import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import java.io.Serializable
import java.util.UUID
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

data class OPDSBookshelfModel(
    val title: String,
    val moreLink: Link?,
    val parseData: ParseData? = null,
    val retryLink: Link?,
    val authenticationDocument: AuthenticationDocument? = null,
    val blockType: BlockType? = null
) : Serializable {
    /**
     * A non-empty retry href wins, then a non-empty more href; if neither is present, a fresh
     * random UUID is made on every read, so the id then differs between calls.
     */
    val id
        get() = retryLink?.href.takeIf { it?.isNotEmpty() == true } ?: moreLink?.href.takeIf { it?.isNotEmpty() == true } ?: UUID.randomUUID().toString()

    var publicationsForGroup: List<Publication>? = null

    /**
     * Order: publicationsForGroup if set, even when empty; then the feed's own publications if
     * non-empty; then all group publications joined in group order; then an empty list.
     */
    val publications
        get() = publicationsForGroup
            ?: parseData?.feed?.publications?.takeIf { it.isNotEmpty() }
            ?: parseData?.feed?.groups
                ?.run {
                    mutableListOf<Publication>().also { pr ->
                        this.forEach {
                            pr.addAll(it.publications)
                        }
                    }
                }
            ?: listOf()

    enum class BlockType {
        BOOKSHELF,
        LOAN_HISTORY,
        WISHLIST
    }
}
