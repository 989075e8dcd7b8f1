// Stand-in for the Anko helpers the app calls (org.jetbrains.anko): Context.runOnUiThread and
// Context.dimen.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.DimenRes

/** Runs [f] now on the main thread, else posts it there. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

/** The dimension resource as a pixel size. */
fun Context.dimen(@DimenRes resource: Int): Int = resources.getDimensionPixelSize(resource)
