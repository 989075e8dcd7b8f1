// Stand-in for Readium 2.x (org.readium.r2.lcp.license.model.components): Link, a link of an LCP
// license document, with the members the app reads.
package org.readium.r2.lcp.license.model.components

data class Link(
    val href: String,
    val rel: List<String> = emptyList(),
    val title: String? = null,
    val type: String? = null,
    val templated: Boolean = false
)
