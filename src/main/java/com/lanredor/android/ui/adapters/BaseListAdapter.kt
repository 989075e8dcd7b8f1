/*
 * Subclasses build holders from an already-inflated row view. The ViewGroup overload inflates
 * layoutId into the parent, without attaching it, and hands the resulting view to that factory.
 */
package com.lanredor.android.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A delegate whose rows are inflated from [layoutId].
 */
abstract class BaseListAdapter<T, VH : RecyclerView.ViewHolder>(
    @LayoutRes private val layoutId: Int
) : DiffItemDelegate<T, VH> {

    abstract fun createViewHolder(view: View): VH

    override fun createViewHolder(parent: ViewGroup): VH =
        createViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
}
