package com.lanredor.android.bean

import org.readium.r2.shared.publication.Link

/**
 * The title row of a block: its texts, the kind of block, and the link "more" opens.
 */
class HomeTitleBean {
    var title: String? = null
    var subTitle: String? = null
    var type: Type = Type.FEEDBOOKS
    var moreLink: Link? = null
    var showMore: Boolean = false

    enum class Type { FEEDBOOKS, EXPRINGSOON, RECENTLYREAD, RECENTLYADDED, SHELF }
}
