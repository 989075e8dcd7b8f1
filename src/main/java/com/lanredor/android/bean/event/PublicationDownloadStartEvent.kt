/*
 * Event announcing that a publication download started; the publication may be null.
 */
package com.lanredor.android.bean.event

import org.readium.r2.shared.publication.Publication

class PublicationDownloadStartEvent(val publication: Publication?)
