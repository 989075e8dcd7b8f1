package com.lanredor.android.bean

import org.readium.r2.shared.publication.Link

/** A block still to load: its title row and the feed it is loaded from. */
data class BlocksModel(val titleItemBeam: HomeTitleBean, val link: Link)
