/*
 * Event whose only field tells whether editing subjects succeeded.
 */
package com.lanredor.android.bean.event

class EditSubjectsSuccessEvent(val success: Boolean)
