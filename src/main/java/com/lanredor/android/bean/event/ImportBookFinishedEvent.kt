/*
 * Event telling whether a book import finished with success.
 */
package com.lanredor.android.bean.event

class ImportBookFinishedEvent(val success: Boolean)
