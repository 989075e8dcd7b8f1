/*
 * Paging's LoadStateAdapter calls onCreateViewHolder and onBindViewHolder with the footer's load
 * state. Binding shows the progress bar only for Loading and the retry button only for Error, so a
 * NotLoading state hides both. A tap on the button calls the retry function given to the
 * constructor.
 */
package com.lanredor.android.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R

/**
 * The footer of a paged list: a progress bar while a page loads, a retry button when it failed.
 */
class RetryAdapterItem(
    private val retry: () -> Unit
) : LoadStateAdapter<RetryAdapterItem.RetryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) = RetryViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_load_state, parent, false)
    )

    override fun onBindViewHolder(holder: RetryViewHolder, loadState: LoadState) {
        holder.progressBar.visibility = if (loadState is LoadState.Loading) View.VISIBLE else View.GONE
        holder.retryButton.visibility = if (loadState is LoadState.Error) View.VISIBLE else View.GONE
        // The click listener is set again on each bind and always calls the same retry function,
        // whatever state the holder was last bound with.
        holder.retryButton.setOnClickListener { retry() }
    }

    class RetryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val retryButton: Button = itemView.findViewById(R.id.btn_retry)
    }
}
