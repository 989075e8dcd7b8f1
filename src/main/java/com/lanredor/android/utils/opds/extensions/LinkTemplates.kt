package com.lanredor.android.utils.opds.extensions

import org.readium.r2.lcp.license.model.components.Link
import org.readium.r2.shared.util.URITemplate

/**
 * The list of template parameters names for a templated [Link].
 */
fun Link.parameters(): List<String> =
    URITemplate(href).parameters
