/*
 * Starts an ACTION_VIEW intent for the URL; a context that is not an Activity must add
 * FLAG_ACTIVITY_NEW_TASK to start one.
 */
package com.lanredor.android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a web page in the browser. */
object ExternalLinkOpener {
    fun open(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
