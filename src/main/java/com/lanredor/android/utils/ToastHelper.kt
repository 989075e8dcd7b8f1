/*
 * Shows user messages as toasts through one reused Toast held by this object, so each new message
 * overwrites the previous one instead of stacking. showError picks the text to show from an
 * exception. The public methods choose a long or short duration.
 */
package com.lanredor.android.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import org.readium.r2.shared.UserException
import org.readium.r2.shared.util.http.HttpException

object ToastHelper {

  /**
   * A single shared toast, made with the application context. A new message replaces the text and
   * duration of the one already shown instead of queuing another.
   */
  private var toast: Toast? = null

  private fun showLongToast(cont: Context, msg: String) {
    if (toast == null) {
      toast = Toast.makeText(cont.applicationContext, msg, Toast.LENGTH_LONG)
    } else {
      toast!!.setText(msg)
      toast!!.duration = Toast.LENGTH_LONG
    }
    toast!!.show()
  }

  private fun showShortToast(cont: Context, msg: String) {
    if (toast == null) {
      toast = Toast.makeText(cont.applicationContext, msg, Toast.LENGTH_SHORT)
    } else {
      toast!!.setText(msg)
      toast!!.duration = Toast.LENGTH_SHORT
    }
    toast!!.show()
  }

  /**
   * A cancelled HTTP request shows nothing. Otherwise the text comes, in order, from a
   * UserException's user message, then the exception's localized message, then the fallback string
   * resource.
   */
  fun showError(
    context: Context,
    exception: Exception,
    @StringRes fallbackMessageId: Int
  ) {

    // Ignore cancelled exception
    if ((exception as? HttpException)?.kind == HttpException.Kind.Cancelled) {
      return
    }

    val message = (exception as? UserException)?.getUserMessage(context)
      ?: exception.localizedMessage
      ?: context.getString(fallbackMessageId)

    showMessage(context, message)
  }

  fun showMessage(context: Context, message: String) {
    showLongToast(context, message)
  }

  fun showShortMessage(context: Context, message: String) {
    showShortToast(context, message)
  }
}
