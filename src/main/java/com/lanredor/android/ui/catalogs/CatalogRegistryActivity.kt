/*
 * Loads the registry feed named by the url extra through OpdsViewModel and lists its catalogs as
 * checkboxes. On Add, each checked catalog is stored as a new writable Catalog row. The checked
 * set is shared between the list's bind code, which reads and edits it, and addChecked, which
 * reads it after the tap. The screen then ends with RESULT_OK if anything was checked, otherwise
 * with RESULT_CANCELED.
 */
package com.lanredor.android.ui.catalogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.adapters.DiffItemDelegate
import com.lanredor.android.ui.adapters.ListAdapter
import com.lanredor.android.ui.opds.OpdsViewModel
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.catalogs
import java.net.URL
import java.util.Date
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.PublicationCollection
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Lists the catalogs of a catalog registry; the checked ones are added to the user's catalogs, and
 * the screen ends with RESULT_OK.
 */
class CatalogRegistryActivity : AppCompatActivity() {

    private val viewModel by viewModels<OpdsViewModel>()
    /**
     * Keyed by collection equality, so checks survive setItems and view recycling: bindItem reads
     * them back from here.
     */
    private val checked = mutableSetOf<PublicationCollection>()
    private val adapter = ListAdapter(RegistryItems())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_registry)
        title = getString(R.string.catalog_registry)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CatalogRegistryActivity)
            adapter = this@CatalogRegistryActivity.adapter
        }
        findViewById<Button>(R.id.btn_add).setOnClickListener { addChecked() }

        // Only createIntent puts this extra; an intent without it throws here.
        val url = intent.getStringExtra(EXTRA_URL)!!
        lifecycleScope.launch {
            viewModel.parseFeed(url, null)
                .onSuccess { data -> adapter.setItems(data.publication?.manifest?.catalogs().orEmpty()) }
                .onFailure { ToastHelper.showError(this@CatalogRegistryActivity, it, R.string.datas_parse_failed) }
            // The progress bar hides after either outcome; on failure the list stays empty.
            findViewById<ProgressBar>(R.id.progressBar).isVisible = false
        }
    }

    private fun addChecked() {
        lifecycleScope.launch {
            val dao = CantookDatabase.getInstance(this@CatalogRegistryActivity).catalogDao()
            checked.forEach { collection ->
                val link = OPDSUtilities.getInstance(this@CatalogRegistryActivity).findOpdsLink(collection.links)
                    ?: collection.links.firstOrNull { it.mediaType.matches(MediaType.OPDS1) }
                    ?: return@forEach
                dao.insert(
                    Catalog(
                        created = Date(),
                        updated = Date(),
                        name = collection.metadata["title"]?.toString() ?: link.title ?: link.href,
                        href = link.href,
                        mediaType = link.type,
                        description = collection.metadata["description"]?.toString(),
                        position = null,
                        permissions = Catalog.Permissions.WRITE,
                        icon = collection.links.firstOrNull { it.mediaType.type == "image" }?.href
                    )
                )
            }
            // The result depends on whether anything was checked, not on how many rows were
            // inserted. A set made only of skipped collections still gives RESULT_OK.
            setResult(if (checked.isEmpty()) RESULT_CANCELED else RESULT_OK)
            finish()
        }
    }

    private inner class RegistryItems : DiffItemDelegate<PublicationCollection, RegistryItems.Holder> {
        /**
         * Equality also serves as identity here. Any change in a collection therefore makes
         * DiffUtil treat it as one item removed and another added.
         */
        override fun areItemsTheSame(oldItem: PublicationCollection, newItem: PublicationCollection) = oldItem == newItem

        override fun areContentsTheSame(oldItem: PublicationCollection, newItem: PublicationCollection) = oldItem == newItem

        override fun createViewHolder(parent: ViewGroup) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_registry, parent, false) as CheckBox
        )

        override fun bindItem(item: PublicationCollection, holder: Holder) {
            // The old listener is cleared before isChecked is set. Otherwise, restoring a recycled
            // box's state would call the previous item's listener and add or remove the wrong
            // collection.
            holder.checkBox.setOnCheckedChangeListener(null)
            // Falls back to the first link's href; with no title and no links, the text is null.
            holder.checkBox.text = item.metadata["title"]?.toString() ?: item.links.firstOrNull()?.href
            holder.checkBox.isChecked = item in checked
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checked.add(item) else checked.remove(item)
            }
        }

        inner class Holder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)
    }

    companion object {
        private const val EXTRA_URL = "url"

        fun createIntent(context: Context, url: URL): Intent =
            Intent(context, CatalogRegistryActivity::class.java).putExtra(EXTRA_URL, url.toString())
    }
}
