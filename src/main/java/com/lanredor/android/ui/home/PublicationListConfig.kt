package com.lanredor.android.ui.home

import org.readium.r2.shared.publication.Publication

/**
 * How a list of publications behaves: where its publications come from, and who is told of taps.
 */
class PublicationListConfig(
    val navigationListener: NavigationListener,
    val itemClickListener: ItemClickListener
) {
    /** The source of the listed publications. */
    enum class NavigationListener { OPDS }

    interface ItemClickListener {
        fun onPublicationOpen(publication: Publication)

        /** True when the long press is consumed. */
        fun onPublicationLongPress(publication: Publication): Boolean = false

        /** A publication that can't be selected shows no reaction to taps. */
        fun canSelect(publication: Publication): Boolean = true
    }
}
