/*
 * Event whose only field tells whether editing collections succeeded.
 */
package com.lanredor.android.bean.event

class EditCollectionsSuccessEvent(val success: Boolean)
