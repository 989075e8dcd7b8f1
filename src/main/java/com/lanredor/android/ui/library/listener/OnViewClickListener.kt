package com.lanredor.android.ui.library.listener

import com.lanredor.android.data.database.bean.MPublication

/** The library screen's answer to the book-info sheet's actions. */
interface OnViewClickListener {
    fun onDelete(publication: MPublication)
}
