package com.lanredor.android.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Makes and binds the rows of one item type, and tells the list's diff whether two items are the
 * same one and look the same.
 */
interface DiffItemDelegate<T, VH : RecyclerView.ViewHolder> {
    fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    fun createViewHolder(parent: ViewGroup): VH

    fun bindItem(item: T, holder: VH)
}
