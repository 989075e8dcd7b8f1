/*
 * Shows OPDS links as list rows with a title and an item count, and passes row clicks to the
 * listener. This class supplies the diffing and binding that BaseListAdapter calls for.
 */
package com.lanredor.android.ui.opds

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.ui.adapters.BaseListAdapter
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.opds.numberOfItems

class OpdsLinkAdapter(
    private val listener: OpdsLinkAdapter.OpdsLinkListener
) : BaseListAdapter<Link, OpdsLinkAdapter.LinkViewHolder>(
    R.layout.item_navitation
) {

    /**
     * Identity and content both use Link equality, so an edited link counts as a removed item plus
     * a new one rather than an update.
     */
    override fun areItemsTheSame(oldItem: Link, newItem: Link) = oldItem == newItem

    override fun areContentsTheSame(oldItem: Link, newItem: Link) = oldItem == newItem

    override fun bindItem(item: Link, holder: LinkViewHolder) {
        holder.bind(item)
    }

    override fun createViewHolder(view: View): LinkViewHolder {
        return LinkViewHolder(view)
    }

    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up by findViewById on every access, not cached.
         */
        private val titleView get() = itemView.findViewById<TextView>(com.lanredor.cervantes.R.id.tv_title)
        private val numberOfItemsView get() = itemView.findViewById<TextView>(R.id.tv_numberofitems)

        fun bind(data: Link) {
            titleView.text = data.title
            // The count is truncated, e.g. 3.9 shows "3"; when it is absent the count view is
            // emptied.
            numberOfItemsView.text = data.properties.numberOfItems?.toInt()?.toString()
            // Set anew on each bind, so a recycled row reports the link it now shows.
            itemView.setOnClickListener { listener.onItemClick(data) }
        }
    }

    interface OpdsLinkListener {
        fun onItemClick(item: Link)
    }
}
