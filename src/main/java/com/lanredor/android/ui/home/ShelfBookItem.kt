package com.lanredor.android.ui.home

import com.lanredor.android.bean.OPDSBookshelfModel

/** A shelf of publications and where its loading stands. */
data class ShelfBookItem(val status: ShelfBookStatus, val model: OPDSBookshelfModel) {
    enum class ShelfBookStatus { START, SUCCESS, EMPTY, SIGN_IN, FAILURE }
}
