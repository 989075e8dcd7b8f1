package com.lanredor.android.ui.catalogs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.adapters.DiffItemDelegate

/** Shows each stored catalog as a [CatalogItemView]. */
class CatalogItemDelegate(
    private val listener: CatalogItemView.ItemActionListener
) : DiffItemDelegate<Catalog, CatalogItemDelegate.CatalogItemViewHolder> {

    override fun areItemsTheSame(oldItem: Catalog, newItem: Catalog) = oldItem.id == newItem.id

    // The fragment edits a catalog in place, so the old item already holds the new values: its
    // row is bound again on every refresh.
    override fun areContentsTheSame(oldItem: Catalog, newItem: Catalog) = false

    override fun createViewHolder(parent: ViewGroup) = CatalogItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_catalog, parent, false) as CatalogItemView
    )

    override fun bindItem(item: Catalog, holder: CatalogItemViewHolder) {
        holder.view.bind(item, listener)
    }

    class CatalogItemViewHolder(val view: CatalogItemView) : RecyclerView.ViewHolder(view)
}
