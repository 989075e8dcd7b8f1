/*
 * Binds a stored catalog to a card and hands the catalog to the ItemActionListener given at bind
 * time for each action. What a tap on the card does depends on the catalog's type. Edit and delete
 * show only for catalogs not marked read-only. The account action appears later, once a coroutine
 * in the owning lifecycle's scope finds an authentication document. Since bind can run again on a
 * recycled card, it sets every view it touches, and it hides the account action first.
 */
package com.lanredor.android.ui.catalogs

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import kotlinx.coroutines.launch

/**
 * A stored catalog's row: its name and address, with its actions.
 */
class CatalogItemView(context: Context, attrs: AttributeSet?) : MaterialCardView(context, attrs) {

    interface ItemActionListener {
        fun onCatalogUpdate(catalog: Catalog)
        fun onAuthenticate(catalog: Catalog, document: AuthenticationDocument)
        fun onOpenCatalog(catalog: Catalog)
        fun onCatalogAdd(catalog: Catalog)
        fun onStartFeedBookOPDSPage(catalog: Catalog)
        fun onCatalogDelete(catalog: Catalog)
        fun onCatalogEdit(catalog: Catalog)
    }

    fun bind(catalog: Catalog, listener: ItemActionListener) {
        findViewById<TextView>(R.id.tv_name).text = catalog.name
        findViewById<TextView>(R.id.tv_url).text = catalog.href
        // A catalog already known to be OPDS opens its feed directly; others are fetched once to
        // learn their type.
        setOnClickListener {
            when (catalog.catalogType) {
                Catalog.Type.OPDS1, Catalog.Type.OPDS2 -> listener.onStartFeedBookOPDSPage(catalog)
                else -> listener.onOpenCatalog(catalog)
            }
        }
        val editable = catalog.permissions != Catalog.Permissions.READONLY
        findViewById<View>(R.id.tv_edit).apply {
            isVisible = editable
            setOnClickListener { listener.onCatalogEdit(catalog) }
        }
        findViewById<View>(R.id.tv_delete).apply {
            isVisible = editable
            setOnClickListener { listener.onCatalogDelete(catalog) }
        }
        // The account action shows once the catalog's stored authentication has a document.
        val account = findViewById<View>(R.id.tv_account)
        // Hidden before the lookup so a recycled card does not keep showing a previous catalog's
        // account action while this catalog's document is looked up.
        account.isVisible = false
        // When no LifecycleOwner is found in the context chain, no lookup runs and the account
        // action stays hidden.
        lifecycleOwner()?.lifecycleScope?.launch {
            val document = catalog.authenticationDocument(context) ?: return@launch
            account.isVisible = true
            account.setOnClickListener { listener.onAuthenticate(catalog, document) }
        }
    }

    // The card wraps the activity's context in its theme.
    private fun lifecycleOwner(): LifecycleOwner? {
        var current: Context? = context
        // Unwraps ContextWrapper layers one at a time and stops at the first context that is a
        // LifecycleOwner or is not a wrapper. For example, a theme wrapper around an activity
        // yields the activity after one step.
        while (current !is LifecycleOwner && current is ContextWrapper) current = current.baseContext
        return current as? LifecycleOwner
    }
}
