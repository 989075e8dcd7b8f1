/*
 * Checks which text ToastHelper.showError puts in a toast for different exception types, with
 * R.string.download as the fallback text.
 */
package com.lanredor.android.utils

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.UserException
import org.readium.r2.shared.util.http.HttpException
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastHelperTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A "-" toast goes first, so when showError shows nothing the latest toast still reads "-".
     * Idling the main looper runs the posted toast work before the shadow is read.
     */
    private fun shown(exception: Exception): String? {
        ToastHelper.showMessage(context, "-")
        ToastHelper.showError(context, exception, R.string.download)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun errorsShowTheirUserMessageElseTheirTextElseTheFallback() {
        // A not-found HttpException shows its user message, UserException its string resource, a
        // plain exception its message, and one without a message the fallback "Download". A
        // cancelled HttpException shows no toast, which leaves "-".
        assertEquals(
            listOf(
                context.getString(org.readium.r2.shared.R.string.r2_shared_http_exception_not_found),
                context.getString(R.string.movie),
                "boom",
                "Download",
                "-"
            ),
            listOf(
                HttpException(HttpException.Kind.NotFound),
                UserException(R.string.movie, Exception("cause")),
                Exception("boom"),
                Exception(),
                HttpException(HttpException.Kind.Cancelled)
            ).map { shown(it) }
        )
    }
}
