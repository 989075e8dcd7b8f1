/*
 * A screen that lists local publications read from the database. The intent's type extra picks the
 * source: a deadline query for publications expiring within a week, all publications filtered to
 * those with positive progression, or all publications. The chosen flow feeds a ListAdapter whose
 * rows come from PublicationRows, and an empty-state text is shown whenever the latest list has no
 * items. The companion's three open functions start the screen with each type.
 */
package com.lanredor.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.adapters.DiffItemDelegate
import com.lanredor.android.ui.adapters.ListAdapter
import java.text.DateFormat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * A list of the local library's publications: those whose loan ends within a week, those started,
 * or all of them, latest added first.
 */
class BookListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_list)
        // A missing extra defaults to the recently added list. Any unknown value also falls to the
        // else branch below.
        val type = intent.getIntExtra(EXTRA_TYPE, TYPE_RECENTLY_ADDED)
        val dao = CantookDatabase.getInstance(this).publicationDao()
        val publications: Flow<List<MPublication>> = when (type) {
            TYPE_EXPIRING_SOON -> {
                setTitle(R.string.expiring_soon)
                // The cutoff is the current time plus 7 × 86,400,000 = 604,800,000 ms. Only this
                // upper bound is passed to the DAO.
                dao.publicationsBefore(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7))
            }
            TYPE_RECENTLY_READ -> {
                setTitle(R.string.recently_read)
                // A null progression counts as 0, so only publications with progression above 0
                // stay. The filter runs again on every list the flow emits.
                dao.allPublications().map { list -> list.filter { (it.progression ?: 0f) > 0f } }
            }
            else -> {
                setTitle(R.string.recently_added)
                dao.allPublications()
            }
        }
        // PublicationRows is built without a click handler, so rows on this screen set no tap
        // listener.
        val adapter = ListAdapter(PublicationRows())
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@BookListActivity)
            this.adapter = adapter
        }
        val emptyView = findViewById<TextView>(R.id.tv_empty)
        lifecycleScope.launch {
            // collectLatest cancels handling of an older list when a newer one arrives. The empty
            // text is visible exactly when the current list has no items.
            publications.collectLatest {
                adapter.setItems(it)
                emptyView.isVisible = it.isEmpty()
            }
        }
    }

    /** A local publication's row: its title, and the end of its loan when it has one; a tap goes to [onClick]. */
    class PublicationRows(private val onClick: ((MPublication) -> Unit)? = null) : DiffItemDelegate<MPublication, PublicationRows.Holder> {
        /**
         * Rows match by id, so a changed publication with the same id is treated as the same row
         * and rebound. Its contents are compared with MPublication's equals.
         */
        override fun areItemsTheSame(oldItem: MPublication, newItem: MPublication) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: MPublication, newItem: MPublication) = oldItem == newItem

        override fun createViewHolder(parent: ViewGroup) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_local_publication, parent, false))

        override fun bindItem(item: MPublication, holder: Holder) {
            holder.titleView.text = item.title
            // Without an expiry date, the subtitle is set to null. This clears any text a recycled
            // row still shows.
            holder.subTitleView.text = item.expires?.let {
                holder.itemView.context.getString(R.string.expires_on, DateFormat.getDateInstance().format(it))
            }
            onClick?.let { click -> holder.itemView.setOnClickListener { click(item) } }
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_title)
            val subTitleView: TextView = itemView.findViewById(R.id.tv_subTitle)
        }
    }

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val TYPE_EXPIRING_SOON = 1
        private const val TYPE_RECENTLY_READ = 2
        private const val TYPE_RECENTLY_ADDED = 3

        /**
         * open is private. Callers choose a list through the three functions below, each of which
         * passes one of the type constants.
         */
        private fun open(context: Context, type: Int) {
            context.startActivity(Intent(context, BookListActivity::class.java).putExtra(EXTRA_TYPE, type))
        }

        fun openExpiringSoon(activity: FragmentActivity) = open(activity, TYPE_EXPIRING_SOON)

        fun openRecentlyRead(activity: FragmentActivity) = open(activity, TYPE_RECENTLY_READ)

        fun openRecentlyAdded(activity: FragmentActivity) = open(activity, TYPE_RECENTLY_ADDED)
    }
}
