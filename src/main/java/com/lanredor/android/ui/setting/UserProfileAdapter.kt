/*
 * Shows user profile entries in a list built on BaseListAdapter, which is given the
 * item_user_profile_info layout, so this class only wraps each view in a holder and binds items.
 * Each row shows a section title and the profile's name and email. When they are present, it also
 * shows hold and loan counts formatted as available out of total.
 */
package com.lanredor.android.ui.setting

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.ui.adapters.BaseListAdapter

class UserProfileAdapter : BaseListAdapter<UserProfileInfo, UserProfileAdapter.UserProfileViewHolder>(R.layout.item_user_profile_info) {
    /**
     * Identity uses full equality, so any change to an entry's title or profile makes it a new
     * item, which is removed and inserted rather than updated in place.
     */
    override fun areItemsTheSame(oldItem: UserProfileInfo, newItem: UserProfileInfo): Boolean = oldItem == newItem
    override fun areContentsTheSame(oldItem: UserProfileInfo, newItem: UserProfileInfo): Boolean = oldItem == newItem

    override fun createViewHolder(view: View): UserProfileViewHolder {
        return UserProfileViewHolder(view)
    }

    override fun bindItem(item: UserProfileInfo, holder: UserProfileViewHolder) {
        holder.bind(item)
    }

    inner class UserProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val nameView = itemView.findViewById<TextView>(R.id.tv_name)
        private val emailView = itemView.findViewById<TextView>(R.id.tv_email)
        private val loanView = itemView.findViewById<TextView>(R.id.tv_loans)
        private val holdView = itemView.findViewById<TextView>(R.id.tv_holds)

        fun bind(item: UserProfileInfo) {
            titleView.text = item.title
            nameView.text = item.profile.name
            emailView.text = item.profile.email

            // If holds is null, holdView is emptied, so a recycled row shows no earlier count.
            holdView.text = item.profile.holds?.let {
                // Fills the xofyavailable string with available first and then total, so available
                // 2 and total 5 are passed in that order.
                String.format(itemView.context.getString(R.string.xofyavailable), it.available, it.total)
            }
            // Loans follow the same null rule as holds and use the same format string.
            loanView.text = item.profile.loans?.let {
                String.format(itemView.context.getString(R.string.xofyavailable), it.available, it.total)
            }
        }
    }
}
