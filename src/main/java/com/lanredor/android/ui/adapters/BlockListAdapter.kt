/*
 * A RecyclerView adapter for mixed item types. register pairs each item class with a delegate. An
 * item's view type is the index of the first registered class it is an instance of, and that index
 * also selects the delegate used to create, bind and diff its rows. AdapterFactory.create builds
 * the adapter and runs the registrations before it is used.
 */
package com.lanredor.android.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of several item types, each row shown by the delegate registered for its item's class
 * (the first registered class the item is an instance of).
 */
class BlockListAdapter private constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * itemClasses and delegates are parallel lists. The position of a class is both the view type
     * and the position of its delegate, so the two must only ever grow together, as register does.
     */
    private val itemClasses = mutableListOf<Class<*>>()
    private val delegates = mutableListOf<DiffItemDelegate<Any, RecyclerView.ViewHolder>>()
    private var items: List<Any> = emptyList()

    @Suppress("UNCHECKED_CAST")
    fun <T> register(itemClass: Class<T>, delegate: DiffItemDelegate<T, out RecyclerView.ViewHolder>) {
        itemClasses.add(itemClass)
        delegates.add(delegate as DiffItemDelegate<Any, RecyclerView.ViewHolder>)
    }

    /** Replaces the items; rows of items of different delegates never count as the same. */
    fun setItems(newItems: List<Any>) {
        val oldItems = items
        // toList takes a snapshot, so later changes to the caller's list do not touch the rows
        // until setItems is called again.
        items = newItems.toList()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = items.size
            // Types are compared first, so a delegate is never handed an item of another class.
            // For example, old type 0 and new type 1 return false without calling either delegate.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                val type = typeOf(items[newPosition])
                return typeOf(oldItems[oldPosition]) == type &&
                    delegates[type].areItemsTheSame(oldItems[oldPosition], items[newPosition])
            }
            // DiffUtil calls this only for pairs already found the same, so both items share the
            // new item's type and delegate.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                delegates[typeOf(items[newPosition])].areContentsTheSame(oldItems[oldPosition], items[newPosition])
        }).dispatchUpdatesTo(this)
    }

    /**
     * The first matching class wins. A subclass registered after its superclass is therefore shown
     * by the superclass's delegate. An item whose class matches nothing throws
     * IllegalArgumentException.
     */
    private fun typeOf(item: Any): Int = itemClasses.indexOfFirst { it.isInstance(item) }
        .also { require(it >= 0) { "No delegate registered for ${item.javaClass}" } }

    override fun getItemViewType(position: Int) = typeOf(items[position])

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = delegates[viewType].createViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        delegates[getItemViewType(position)].bindItem(items[position], holder)

    object AdapterFactory {
        fun create(setup: BlockListAdapter.() -> Unit): BlockListAdapter = BlockListAdapter().apply(setup)
    }
}
