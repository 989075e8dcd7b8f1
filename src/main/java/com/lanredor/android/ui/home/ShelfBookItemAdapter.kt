/*
 * Each shelf row has a title, a more button, a status line and a horizontal list of publications,
 * and bind chooses among them by the item's status. Only SUCCESS shows the publication list, and
 * the more button also needs a more link. Every other status shows its message instead, and only
 * EMPTY, SIGN_IN and FAILURE react to a tap on that message. Row taps go to the Listener, while
 * taps on publications go to the ItemClickListener through the inner list's own adapter.
 */
package com.lanredor.android.ui.home

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.bean.OPDSBookshelfModel
import com.lanredor.android.ui.adapters.BaseListAdapter
import com.lanredor.android.ui.adapters.ListAdapter
import com.lanredor.android.ui.adapters.PagedAdapter
import com.lanredor.android.ui.home.ShelfBookItem.ShelfBookStatus

/**
 * Shows a shelf: its title with "more" once loaded, its publications, or a line telling that it is
 * loading, empty, waiting for a sign-in or failed.
 */
class ShelfBookItemAdapter(
    private val listener: Listener,
    private val itemClickListener: PublicationListConfig.ItemClickListener
) : BaseListAdapter<ShelfBookItem, ShelfBookItemAdapter.ShelfHolder>(R.layout.item_shelf_book) {

    interface Listener {
        fun onMoreClicked(opdsBookshelfModel: OPDSBookshelfModel)

        /** A tap on a shelf that waits for a sign-in or failed: it is loaded again. */
        fun onBlockClicked(opdsBookshelfModel: OPDSBookshelfModel)

        fun onBlockEmptyClicked(opdsBookshelfModel: OPDSBookshelfModel)
    }

    /**
     * Rows match by shelf id, so a shelf whose status changes is rebound in place rather than
     * moved. The data class equality in areContentsTheSame then detects the change.
     */
    override fun areItemsTheSame(oldItem: ShelfBookItem, newItem: ShelfBookItem) = oldItem.model.id == newItem.model.id

    override fun areContentsTheSame(oldItem: ShelfBookItem, newItem: ShelfBookItem) = oldItem == newItem

    override fun createViewHolder(view: View) = ShelfHolder(view)

    override fun bindItem(item: ShelfBookItem, holder: ShelfHolder) {
        holder.bind(item)
    }

    inner class ShelfHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val moreButton = itemView.findViewById<View>(R.id.btn_more)
        private val statusView = itemView.findViewById<TextView>(R.id.tv_status)
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerView)
        /**
         * Each holder owns one inner adapter, created once and refilled on every bind.
         */
        private val publicationsAdapter = ListAdapter(PagedAdapter.PublicationCells(itemClickListener))

        init {
            recyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = publicationsAdapter
        }

        fun bind(item: ShelfBookItem) {
            val model = item.model
            titleView.text = model.title
            moreButton.isVisible = item.status == ShelfBookStatus.SUCCESS && model.moreLink != null
            moreButton.setOnClickListener { listener.onMoreClicked(model) }
            val status = when (item.status) {
                ShelfBookStatus.START -> R.string.loading
                ShelfBookStatus.EMPTY -> R.string.no_books
                ShelfBookStatus.SIGN_IN -> R.string.shelf_sign_in
                ShelfBookStatus.FAILURE -> R.string.loading_failed
                ShelfBookStatus.SUCCESS -> null
            }
            statusView.isVisible = status != null
            status?.let { statusView.setText(it) }
            // The listener reads the status of the item this bind received, so a recycled row acts
            // on its current shelf. START and SUCCESS ignore the tap.
            statusView.setOnClickListener {
                when (item.status) {
                    ShelfBookStatus.EMPTY -> listener.onBlockEmptyClicked(model)
                    ShelfBookStatus.SIGN_IN, ShelfBookStatus.FAILURE -> listener.onBlockClicked(model)
                    else -> {}
                }
            }
            recyclerView.isVisible = item.status == ShelfBookStatus.SUCCESS
            // The inner list is emptied for every status but SUCCESS, so a recycled row never
            // keeps another shelf's publications.
            publicationsAdapter.setItems(if (item.status == ShelfBookStatus.SUCCESS) model.publications else emptyList())
        }
    }
}
