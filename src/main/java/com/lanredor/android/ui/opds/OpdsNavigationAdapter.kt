/*
 * Shows OPDS navigation groups, where each row holds an optional header and one chip per link. A
 * row's header shows the bean's title, subtitle and an optional More button, and a click on it
 * passes the header bean to onMoreClick; each chip click passes its link to onChipClick. Every
 * bind rebuilds the row: the chip group is cleared and refilled from the bean's linkList, so chip
 * views are never reused between items.
 */
package com.lanredor.android.ui.opds

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.bean.HomeTitleBean
import com.lanredor.android.bean.opds.OpdsNavigationBean
import com.lanredor.android.ui.adapters.BaseListAdapter
import com.lanredor.android.utils.DisplayFormatter
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.opds.numberOfItems

class OpdsNavigationAdapter(private val listener: OpdsNavigationListener) :
    BaseListAdapter<OpdsNavigationBean, OpdsNavigationAdapter.NavigationChipsViewHolder>(R.layout.item_opds_navigation_chips) {
    /**
     * Callbacks for the two clickable parts of a row: the header and a single chip.
     */
    interface OpdsNavigationListener {
        fun onMoreClick(homeTitleBean: HomeTitleBean)
        fun onChipClick(item: Link)
    }

    /**
     * Identity compares only linkList; content compares the header too, so a bean with equal links
     * but another header is bound again.
     */
    override fun areItemsTheSame(oldItem: OpdsNavigationBean, newItem: OpdsNavigationBean) =
        oldItem.linkList == newItem.linkList

    override fun areContentsTheSame(oldItem: OpdsNavigationBean, newItem: OpdsNavigationBean) =
        oldItem.linkList == newItem.linkList && oldItem.titleItemBeam == newItem.titleItemBeam

    override fun bindItem(item: OpdsNavigationBean, holder: NavigationChipsViewHolder) {
        holder.bind(item)
    }

    override fun createViewHolder(view: View): NavigationChipsViewHolder {
        return NavigationChipsViewHolder(view)
    }

    inner class NavigationChipsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each getter calls findViewById on every access rather than caching the view.
         */
        private val homeTitleView get() = itemView.findViewById<View>(R.id.home_title)
        private val titleView get() = itemView.findViewById<TextView>(com.lanredor.cervantes.R.id.tv_title)
        private val subTitleView get() = itemView.findViewById<TextView>(R.id.tv_subTitle)
        private val moreButton get() = itemView.findViewById<View>(R.id.btn_more)
        private val chipGroupView get() = itemView.findViewById<ChipGroup>(R.id.chipgroup)

        /**
         * The header container starts visible; bind hides it for a bean without titleItemBeam,
         * which gives its texts, More button and click handler.
         */
        init {
            homeTitleView.visibility = View.VISIBLE
        }

        private fun addChip(chipGroupView: ChipGroup, link: Link) {
            val chipSubject =
                LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_chip_subject, null) as Chip
            // A count such as 12.0 becomes "12"; a missing count gives an empty string, which
            // skips the icon below.
            val numberOfItems = link.properties.numberOfItems?.toInt()?.toString() ?: ""
            chipSubject.text = link.title
            if (!TextUtils.isEmpty(numberOfItems)) {
                chipSubject.chipIcon = DisplayFormatter
                    .createChipDrawable(numberOfItems, itemView.context)
            }
            // Highlight the chip that links to the current feed
            if (link.rels.contains("self")) {
                // Each chip is freshly inflated, so a chip without the self rel needs no reset of
                // its background.
                chipSubject.setChipBackgroundColorResource(R.color.colorPrimary_two)
            }
            chipGroupView.addView(chipSubject)
            // The lambda keeps its own link, so each chip reports the one it shows.
            chipSubject.setOnClickListener { listener.onChipClick(link) }
        }

        fun bind(data: OpdsNavigationBean) {
            val titleItemBeam = data.titleItemBeam
            homeTitleView.isVisible = titleItemBeam != null
            if (titleItemBeam != null) {
                titleView.text = titleItemBeam.title
                subTitleView.text = titleItemBeam.subTitle
                moreButton.isVisible = titleItemBeam.showMore
                // Replaces any listener from an earlier binding and hands over this bean's header.
                homeTitleView.setOnClickListener {
                    listener.onMoreClick(titleItemBeam)
                }
            }
            // linkList must be non-null here or bind throws; a recycled row's chips give way to
            // this item's, added in list order.
            chipGroupView.removeAllViews()
            data.linkList!!.forEach { addChip(chipGroupView, it) }
        }
    }
}
