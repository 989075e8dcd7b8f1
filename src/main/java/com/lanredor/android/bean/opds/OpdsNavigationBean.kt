package com.lanredor.android.bean.opds

import com.lanredor.android.bean.HomeTitleBean
import org.readium.r2.shared.publication.Link

/** Navigation links shown as chips, under an optional title row. */
class OpdsNavigationBean {
    var linkList: List<Link>? = null
    var titleItemBeam: HomeTitleBean? = null
}
