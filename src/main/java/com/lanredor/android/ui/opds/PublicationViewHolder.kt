/*
 * Lists publications for the detail page, each bound by a DetailHolder from the publication's
 * metadata and links. Rows are matched by metadata identifier but always treated as changed. The
 * action button and a long press on the row both call onPublicationLongPress. The cancel-hold
 * button calls onHoldCancel with the borrow link and the button itself.
 */
package com.lanredor.android.ui.opds

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanredor.android.R
import com.lanredor.android.ui.adapters.BaseListAdapter
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.utils.opds.extensions.actionTitle
import com.lanredor.android.utils.opds.extensions.isOpdsAcquisition
import com.lanredor.android.utils.opds.extensions.toDisplayString
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.price

/**
 * The publication row of the detail page: cover, title, authors, price and description, a button
 * for its acquisitions (the book-info sheet, as a long press), and "cancel hold" while it is on hold.
 */
class PublicationViewHolder(
    private val activity: FragmentActivity,
    private val listener: PublicationListener
) : BaseListAdapter<Publication, PublicationViewHolder.DetailHolder>(R.layout.item_publication_detail) {

    /**
     * Adds hold cancellation to the item click listener. The handler receives the button together
     * with the link.
     */
    interface PublicationListener : PublicationListConfig.ItemClickListener {
        fun onHoldCancel(link: Link, button: TextView)
    }

    /**
     * Two publications that both have a null identifier count as the same item.
     */
    override fun areItemsTheSame(oldItem: Publication, newItem: Publication) =
        oldItem.metadata.identifier == newItem.metadata.identifier

    // Always rebound, so the row follows downloads and imports of the same publication.
    override fun areContentsTheSame(oldItem: Publication, newItem: Publication) = false

    override fun createViewHolder(view: View) = DetailHolder(view)

    override fun bindItem(item: Publication, holder: DetailHolder) {
        holder.bind(item)
    }

    inner class DetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverView = itemView.findViewById<ImageView>(R.id.iv_cover)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val authorView = itemView.findViewById<TextView>(R.id.tv_author)
        private val priceView = itemView.findViewById<TextView>(R.id.tv_price)
        private val descriptionView = itemView.findViewById<TextView>(R.id.tv_description)
        private val actionButton = itemView.findViewById<TextView>(R.id.btn_action)
        private val cancelHoldButton = itemView.findViewById<TextView>(R.id.btn_cancel_hold)

        fun bind(publication: Publication) {
            // The instance is fetched on each bind and supplies both the cover url and the joined
            // author names.
            val utilities = OPDSUtilities.getInstance(activity)
            // Glide ties the load to the activity. The placeholder shows until a cover is loaded.
            Glide.with(activity).load(utilities.getCoverUrl(publication))
                .placeholder(R.drawable.ic_book_cover).into(coverView)
            titleView.text = publication.metadata.title
            authorView.text = utilities.joinContributorNames(publication.metadata.authors)
            descriptionView.text = publication.metadata.description
            // This takes the first price found across all links, in link order. For example, links
            // [open, acquisition with price] give the acquisition's price. With no price, the view
            // is hidden.
            val price = publication.links.firstNotNullOfOrNull { it.properties.price }
            priceView.isVisible = price != null
            priceView.text = price?.toDisplayString(activity)

            // The button's title comes from the first acquisition link, but its click does not use
            // that link.
            val acquisition = publication.links.firstOrNull { it.isOpdsAcquisition }
            actionButton.isVisible = acquisition != null
            actionButton.text = acquisition?.actionTitle(activity)
            actionButton.setOnClickListener { listener.onPublicationLongPress(publication) }
            // A long-click listener must return a Boolean, so the long-press callback's result
            // tells whether the press was consumed.
            itemView.setOnLongClickListener { listener.onPublicationLongPress(publication) }

            // This is the borrow link, but only while the publication is on hold. A borrow link
            // without a hold gives null and hides the button.
            val holdLink = LinkUtils.getBorrowLink(publication)?.takeIf { LinkUtils.isOnHold(publication) }
            cancelHoldButton.isVisible = holdLink != null
            // The text is set on every bind, so a recycled row does not keep text set earlier on
            // this button.
            cancelHoldButton.setText(R.string.cancel_hold)
            cancelHoldButton.setOnClickListener { holdLink?.let { listener.onHoldCancel(it, cancelHoldButton) } }
        }
    }
}
