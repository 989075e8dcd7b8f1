/*
 * Supplies list rows for Authentication records through a DiffItemDelegate. The delegate matches
 * items by id and compares their contents by equality. It inflates item_account_manage for each
 * new row and binds an item by passing it to the view holder. The holder shows the title and sends
 * a tap on the whole row, with the bound record, to the OnItemClickListener given at construction.
 */
package com.lanredor.android.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.ui.adapters.DiffItemDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class AuthenticationAdapter(
    val linstener: OnItemClickListener
) : DiffItemDelegate<Authentication, AuthenticationAdapter.AuthenticationViewHolder>, CoroutineScope by MainScope() {

    /**
     * Rows whose ids match count as the same item, so a record changed under the same id is
     * rebound in place rather than removed and re-added.
     */
    override fun areItemsTheSame(oldItem: Authentication, newItem: Authentication): Boolean = oldItem.id == newItem.id
    /**
     * Uses Authentication's equals, so a matched row is rebound only when equals reports a
     * difference.
     */
    override fun areContentsTheSame(oldItem: Authentication, newItem: Authentication): Boolean = oldItem == newItem

    override fun createViewHolder(parent: ViewGroup): AuthenticationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_account_manage, parent, false)
        return AuthenticationViewHolder(view)
    }

    override fun bindItem(item: Authentication, holder: AuthenticationViewHolder) {
        holder.bind(item)
    }

    inner class AuthenticationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val iconView = itemView.findViewById<ImageView>(R.id.iv_icon)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val valueView = itemView.findViewById<TextView>(R.id.tv_subTitle)

        fun bind(data: Authentication) {
            titleView.text = data.title
            // The click listener is set again on every bind, so a recycled row reports the record
            // it now shows and not an earlier one.
            itemView.setOnClickListener { linstener.onItemClick(data) }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(authentication: Authentication)
    }

}
