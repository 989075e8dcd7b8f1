// Stand-in for Readium 2.x (org.readium.r2.shared.util.logging): warnings raised while parsing models.
package org.readium.r2.shared.util.logging

import android.util.Log
import org.json.JSONObject

interface WarningLogger {
    fun log(warning: Warning)
}

/** A problem met in a document, with the model type it concerns and the JSON at fault. */
data class Warning(val type: Class<*>, val message: String, val json: JSONObject? = null)

/** Writes each warning to logcat. */
class ConsoleWarningLogger : WarningLogger {
    override fun log(warning: Warning) {
        Log.w("ReadiumWarning", "[${warning.type.simpleName}] ${warning.message}" + (warning.json?.let { "\n$it" } ?: ""))
    }
}

fun WarningLogger.log(type: Class<*>, message: String, json: JSONObject? = null) = log(Warning(type, message, json))
