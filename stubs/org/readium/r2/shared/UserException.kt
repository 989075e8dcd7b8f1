// Stand-in for Readium 2.x (org.readium.r2.shared): UserException, an exception carrying a message
// meant for the user as a string resource.
package org.readium.r2.shared

import android.content.Context
import androidx.annotation.StringRes

open class UserException(
    @param:StringRes val userMessageId: Int,
    cause: Throwable? = null
) : Exception(cause) {

    /** The localised message, followed by those of the user-facing causes when [includesCauses]. */
    open fun getUserMessage(context: Context, includesCauses: Boolean = true): String {
        val message = context.getString(userMessageId)
        val causeMessage = (cause as? UserException)?.takeIf { includesCauses }?.getUserMessage(context, true)
        return if (causeMessage == null) message else "$message\n$causeMessage"
    }
}
