package com.lanredor.android.utils.opds.extensions

import org.readium.r2.shared.opds.ParseData

/**
 * Feed has groups or navigation links
 */
fun ParseData.isMultiType(): Boolean {
    val groups = feed?.groups
    val navigationLinks = feed?.navigation

    // && binds tighter than ||, so one non-empty list, either groups or navigation, is enough.
    return groups != null && groups.size > 0 || navigationLinks != null && navigationLinks.size > 0
}

/**
 * must not have groups or navigation
 */
fun ParseData.isPublicationsType(): Boolean {
    val publications = feed?.publications
    val groups = feed?.groups
    val navigationLinks = feed?.navigation

    // Needs at least one publication; null and empty groups or navigation are treated alike.
    return publications != null && publications.size > 0 && (groups == null || groups.size <= 0) && (navigationLinks == null || navigationLinks.size <= 0)
}

/**
 * Publication has a non-empty subcollection of type "catalogs"
 */
fun ParseData.isCatalogsType(): Boolean {
    val publication = publication

    // A null publication, or missing or empty catalogs, gives false.
    if (publication != null) {
        val catalogs = publication.subcollections["catalogs"]

        if (catalogs != null && catalogs.size > 0) {
            return true
        }
    }
    return false
}

/**
 * Found a PublicationDetailType if Publication is present and without feed
 */
fun ParseData.isPublicationDetailType(): Boolean {
    val publication = publication
    val feed = feed

    // A feed alongside a publication means this is not a detail page.
    return publication != null && feed == null
}
