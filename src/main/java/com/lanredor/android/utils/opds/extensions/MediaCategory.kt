/*
 * Lists five media categories, each pairing a string resource for its title with a drawable
 * resource for its icon.
 */
package com.lanredor.android.utils.opds.extensions

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lanredor.android.R

enum class MediaCategory(@StringRes val titleId: Int, @DrawableRes val iconId: Int) {
    EBOOK(
        titleId = R.string.ebook,
        iconId = R.drawable.ic_ebook
    ),
    AUDIOBOOK(
        titleId = R.string.audiobook,
        iconId = R.drawable.ic_headset
    ),
    /**
     * NEWSPAPER and PERIODICAL share the same article icon, so only their titles tell them apart.
     */
    NEWSPAPER(
        titleId = R.string.newspaper,
        iconId = R.drawable.ic_article
    ),
    PERIODICAL(
        titleId = R.string.periodical,
        iconId = R.drawable.ic_article
    ),
    MOVIE(
        titleId = R.string.movie,
        iconId = R.drawable.ic_movie
    )
}
