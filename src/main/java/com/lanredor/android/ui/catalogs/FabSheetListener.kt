package com.lanredor.android.ui.catalogs

import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener
import com.lanredor.android.utils.AppLogger

/** Follows the catalog sources sheet as it opens and closes. */
class FabSheetListener : MaterialSheetFabEventListener() {
    override fun onSheetShown() {
        AppLogger.log("catalog sources sheet shown")
    }

    override fun onSheetHidden() {
        AppLogger.log("catalog sources sheet hidden")
    }
}
