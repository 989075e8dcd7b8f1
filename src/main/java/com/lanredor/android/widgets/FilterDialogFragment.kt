/*
 * Turns a feed's facets into one flat list of rows and opens the tapped row's link in the OPDS
 * screen; feed and url are plain fields, so the dialog must be built through create.
 */
package com.lanredor.android.widgets

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lanredor.android.R
import com.lanredor.android.ui.opds.OPDSActivity
import org.readium.r2.shared.opds.Feed
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.opds.numberOfItems

/**
 * Lists the feed's facets, "group: choice (count)"; a choice opens its link, resolved against the
 * feed's url.
 */
class FilterDialogFragment : DialogFragment() {

    private var feed: Feed? = null
    private var url: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The feed is not kept across recreation; the list is then empty.
        val facets = feed?.facets.orEmpty()
        // Flattened in the same facet and link order as labels, so the row index which picks the
        // matching link: facets of 2 and 3 links give indices 0 to 4.
        val links: List<Link> = facets.flatMap { it.links }
        val labels = facets.flatMap { facet ->
            facet.links.map { link ->
                "${facet.metadata.title}: ${link.title ?: link.href}" +
                    (link.properties.numberOfItems?.let { " ($it)" } ?: "")
            }
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.filter)
            .setItems(labels.toTypedArray()) { _, which ->
                val link = links[which]
                // When toUrl gives null, the link's own href is kept.
                OPDSActivity.startWithLink(requireActivity(), link.copy(href = link.toUrl(url) ?: link.href))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object factory {
        fun create(feed: Feed, url: String?): FilterDialogFragment = FilterDialogFragment().apply {
            this.feed = feed
            this.url = url
        }
    }
}
