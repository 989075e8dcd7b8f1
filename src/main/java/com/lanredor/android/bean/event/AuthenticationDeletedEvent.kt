/*
 * Event object carrying one flag: whether deleting an authentication succeeded.
 */
package com.lanredor.android.bean.event

class AuthenticationDeletedEvent(val success: Boolean)
