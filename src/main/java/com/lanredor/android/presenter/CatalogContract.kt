/*
 * Pairs the catalog screen, which adds no callbacks beyond BaseIView, with a presenter that
 * streams stored catalogs as a Flow and offers suspend save, update, insert and delete calls on
 * single catalogs.
 */
package com.lanredor.android.presenter

import android.content.Context
import base.common.android.mvp.view.BaseIView
import com.lanredor.android.data.database.bean.Catalog
import kotlinx.coroutines.flow.Flow

interface CatalogContract {
    interface CatalogView: BaseIView

    interface CatalogPresenter {

        fun getCatalogs(context: Context): Flow<List<Catalog>>

        suspend fun saveCatalog(context: Context, catalog: Catalog)

        suspend fun updateCatalog(context: Context, catalog: Catalog)

        suspend fun insertCatalog(context: Context, catalog: Catalog)

        suspend fun deleteCatalog(context: Context, catalog: Catalog)
    }
}
