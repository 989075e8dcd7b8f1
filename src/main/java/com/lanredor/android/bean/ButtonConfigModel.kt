package com.lanredor.android.bean

import org.readium.r2.shared.publication.Link

/** What a button of the book-info sheet does, and with which link. */
class ButtonConfigModel(val mType: ButtonType, val mLink: Link) {
    enum class ButtonType { DOWNLOAD, CANCELHOLD }
}
