/*
 * A RecyclerView adapter for one item type. Every row is created, bound and diffed by the single
 * delegate. setItems swaps in a new list and lets DiffUtil work out the row changes from the
 * delegate's two comparisons.
 */
package com.lanredor.android.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of one item type, shown by [delegate].
 */
class ListAdapter<T, VH : RecyclerView.ViewHolder>(
    private val delegate: DiffItemDelegate<T, VH>
) : RecyclerView.Adapter<VH>() {

    private var items: List<T> = emptyList()

    /** Replaces the items, updating only the rows the delegate finds changed. */
    fun setItems(newItems: List<T>) {
        val oldItems = items
        // The old list is kept for the diff while items already holds a snapshot of the new one.
        // The callbacks compare the two, and dispatchUpdatesTo then tells the view which rows were
        // inserted, removed, moved or changed.
        items = newItems.toList()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = items.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                delegate.areItemsTheSame(oldItems[oldPosition], items[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                delegate.areContentsTheSame(oldItems[oldPosition], items[newPosition])
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = delegate.createViewHolder(parent)

    override fun onBindViewHolder(holder: VH, position: Int) = delegate.bindItem(items[position], holder)
}
