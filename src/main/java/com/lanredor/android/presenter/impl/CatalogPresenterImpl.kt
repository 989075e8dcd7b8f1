/*
 * Implements the catalog presenter as thin delegation. Each call looks up the database singleton
 * for the given context and forwards the catalog to its catalog DAO. The exception is saveCatalog,
 * which hands the catalog to OPDSUtilities.openCatalog instead of writing through the DAO here.
 * getCatalogs returns the DAO's Flow unchanged, so the presenter adds no caching or mapping.
 */
package com.lanredor.android.presenter.impl

import android.content.Context
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.presenter.CatalogContract
import com.lanredor.android.utils.OPDSUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import mvp.android.arch.base.presenter.BasePresenter

class CatalogPresenterImpl: BasePresenter<CatalogContract.CatalogView>(),
    CatalogContract.CatalogPresenter, CoroutineScope by MainScope()
{
    override fun getCatalogs(context: Context): Flow<List<Catalog>> {
        val database = CantookDatabase.getInstance(context)
        return database.catalogDao().getAll()
    }

    override suspend fun saveCatalog(context: Context, catalog: Catalog) {
        OPDSUtilities.getInstance(context).openCatalog(catalog)
    }

    override suspend fun updateCatalog(context: Context, catalog: Catalog) {
        CantookDatabase.getInstance(context).catalogDao().update(catalog)
    }

    override suspend fun insertCatalog(context: Context, catalog: Catalog) {
        CantookDatabase.getInstance(context).catalogDao().insert(catalog)
    }

    override suspend fun deleteCatalog(context: Context, catalog: Catalog) {
        CantookDatabase.getInstance(context).catalogDao().delete(catalog)
    }
}
