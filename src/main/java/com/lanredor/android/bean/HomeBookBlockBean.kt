package com.lanredor.android.bean

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

/**
 * A block of publications under a title, identified by its kind and the link it was loaded from.
 */
class HomeBookBlockBean(
    val publications: List<Publication>,
    val status: Status,
    var titleItemBeam: HomeTitleBean?,
    val id: HomeBookBlockBeanID
) {
    enum class Status { SUCCESS }

    data class HomeBookBlockBeanID(val type: HomeTitleBean.Type, val link: Link?)
}
