/*
 * Lists home-page blocks, each shown by a BlockHolder. The adapter diffs blocks by id and content,
 * and binding hands each block to its holder, which fills its own horizontal list of publication
 * cells. Taps on the title or on "more" go to the HomeBlockListener. Taps on a cell go to the item
 * click listener given here, which every block shares.
 */
package com.lanredor.android.ui.opds

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.bean.HomeBookBlockBean
import com.lanredor.android.bean.HomeTitleBean
import com.lanredor.android.ui.adapters.BaseListAdapter
import com.lanredor.android.ui.adapters.ListAdapter
import com.lanredor.android.ui.adapters.PagedAdapter
import com.lanredor.android.ui.home.PublicationListConfig

/**
 * Shows a block: its title row ("more" when the title says so) over a row of publication cells.
 */
class HomeBlockViewHolder(
    private val activity: FragmentActivity,
    private val blockListener: HomeBlockListener,
    private val itemClickListener: PublicationListConfig.ItemClickListener
) : BaseListAdapter<HomeBookBlockBean, HomeBlockViewHolder.BlockHolder>(R.layout.item_home_block) {

    /**
     * Only onMoreClick has to be implemented; onTitleClick has a default.
     */
    interface HomeBlockListener {
        fun onMoreClick(homeTitleBean: HomeTitleBean)

        /** A tap on the title does what "more" does, unless told otherwise. */
        fun onTitleClick(homeTitleBean: HomeTitleBean) = onMoreClick(homeTitleBean)
    }

    override fun areItemsTheSame(oldItem: HomeBookBlockBean, newItem: HomeBookBlockBean) = oldItem.id == newItem.id

    /**
     * A block with the same id is rebound only when its publications or its title bean differ by
     * equals.
     */
    override fun areContentsTheSame(oldItem: HomeBookBlockBean, newItem: HomeBookBlockBean) =
        oldItem.publications == newItem.publications && oldItem.titleItemBeam == newItem.titleItemBeam

    override fun createViewHolder(view: View) = BlockHolder(view)

    override fun bindItem(item: HomeBookBlockBean, holder: BlockHolder) {
        holder.bind(item)
    }

    /**
     * It is inner so it can reach the activity and both listeners. Each holder creates its
     * publications adapter once and reuses it across binds.
     */
    inner class BlockHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val moreButton = itemView.findViewById<View>(R.id.btn_more)
        private val publicationsAdapter = ListAdapter(PagedAdapter.PublicationCells(itemClickListener))

        init {
            itemView.findViewById<RecyclerView>(R.id.recyclerView).apply {
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                adapter = publicationsAdapter
            }
        }

        fun bind(block: HomeBookBlockBean) {
            val titleBean = block.titleItemBeam
            // A null title bean gives an empty title and a hidden "more" button, and both clicks
            // then do nothing.
            titleView.text = titleBean?.title
            moreButton.isVisible = titleBean?.showMore == true
            // Listeners are set again on every bind, so a recycled holder calls back with the
            // block it now shows.
            titleView.setOnClickListener { titleBean?.let { blockListener.onTitleClick(it) } }
            moreButton.setOnClickListener { titleBean?.let { blockListener.onMoreClick(it) } }
            publicationsAdapter.setItems(block.publications)
        }
    }
}
