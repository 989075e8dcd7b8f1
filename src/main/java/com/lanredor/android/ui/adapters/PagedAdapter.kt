/*
 * Shows publications as cells with a cover, title and authors. PagingDataAdapter feeds it pages
 * and uses DIFF to decide which cells change. PublicationHolder does all the binding, and its
 * enabled state and taps go to the config's ItemClickListener. PublicationCells reuses the same
 * holder and DIFF rules as a DiffItemDelegate, so a plain ListAdapter can show identical cells.
 */
package com.lanredor.android.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanredor.android.R
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.utils.OPDSUtilities
import org.readium.r2.shared.publication.Publication

/**
 * Pages of publications shown as cells (cover, title, authors), taps going to the config's listener.
 */
class PagedAdapter(
    private val config: PublicationListConfig
) : PagingDataAdapter<Publication, PagedAdapter.PublicationHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PublicationHolder.create(parent)

    override fun onBindViewHolder(holder: PublicationHolder, position: Int) {
        // getItem returns null for a placeholder that has not loaded yet. Such a holder is left
        // without binding.
        getItem(position)?.let { holder.bind(it, config.itemClickListener) }
    }

    class PublicationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverView = itemView.findViewById<ImageView>(R.id.iv_cover)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val authorView = itemView.findViewById<TextView>(R.id.tv_author)

        fun bind(publication: Publication, listener: PublicationListConfig.ItemClickListener) {
            val utilities = OPDSUtilities.getInstance(itemView.context)
            titleView.text = publication.metadata.title
            authorView.text = utilities.joinContributorNames(publication.metadata.authors)
            // The Glide request is tied to coverView, which shows ic_book_cover until the cover
            // URL loads.
            Glide.with(coverView).load(utilities.getCoverUrl(publication))
                .placeholder(R.drawable.ic_book_cover).into(coverView)
            // canSelect only sets the enabled state. The click and long-click listeners below are
            // set either way.
            itemView.isEnabled = listener.canSelect(publication)
            itemView.setOnClickListener { listener.onPublicationOpen(publication) }
            // The listener's return value becomes the long-click result, which says whether the
            // press was consumed.
            itemView.setOnLongClickListener { listener.onPublicationLongPress(publication) }
        }

        companion object {
            fun create(parent: ViewGroup) = PublicationHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_publication, parent, false)
            )
        }
    }

    /** The same cells in a plain [ListAdapter], for rows that show a block's publications. */
    class PublicationCells(
        private val listener: PublicationListConfig.ItemClickListener
    ) : DiffItemDelegate<Publication, PublicationHolder> {
        /**
         * Both comparisons go through DIFF, so paged and plain lists agree on which cells are the
         * same publication and when they changed.
         */
        override fun areItemsTheSame(oldItem: Publication, newItem: Publication) = DIFF.areItemsTheSame(oldItem, newItem)

        override fun areContentsTheSame(oldItem: Publication, newItem: Publication) = DIFF.areContentsTheSame(oldItem, newItem)

        override fun createViewHolder(parent: ViewGroup) = PublicationHolder.create(parent)

        override fun bindItem(item: Publication, holder: PublicationHolder) = holder.bind(item, listener)
    }

    companion object {
        /** Publications are the same one when their identifier, else their title, is. */
        val DIFF = object : DiffUtil.ItemCallback<Publication>() {
            // Each side uses its identifier, or its title when the identifier is null. For
            // example, two publications without identifiers and with equal titles count as one
            // item.
            override fun areItemsTheSame(oldItem: Publication, newItem: Publication) =
                (oldItem.metadata.identifier ?: oldItem.metadata.title) == (newItem.metadata.identifier ?: newItem.metadata.title)

            // Contents match only when the jsonManifest values are equal, so any difference in the
            // manifest rebinds the cell.
            override fun areContentsTheSame(oldItem: Publication, newItem: Publication) =
                oldItem.jsonManifest == newItem.jsonManifest
        }
    }
}
