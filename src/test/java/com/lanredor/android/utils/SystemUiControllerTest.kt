/*
 * Drives a Robolectric ComponentActivity through create, start and resume with a
 * SystemUiController attached. It reads the decor view's system UI visibility flags to see
 * fullscreen set, restored after the bars reappear, and cleared on a finishing activity. The
 * callback list records which fullscreen changes the controller reports.
 */
package com.lanredor.android.utils

import android.view.View
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemUiControllerTest {

    @Test
    fun keepsSystemBarsInStepWithFullscreen() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        val activity = controller.get()
        val changes = mutableListOf<Boolean>()
        // The controller is built before the lifecycle runs.
        val systemUi = SystemUiController(activity, false) { changes.add(it) }
        controller.create().start().resume()
        val decorView = activity.window.decorView
        val fullscreenFlag = { decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN }
        assertEquals(0, fullscreenFlag())
        // LAYOUT_STABLE is set from the start, while fullscreen is still off.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        systemUi.updateFullscreen(true)
        // The repeated call adds no second entry to changes, so only actual changes reach the
        // listener.
        systemUi.updateFullscreen(true)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, fullscreenFlag())
        assertEquals(listOf(true), changes)

        // the bars come back by a swipe: the full screen is restored
        decorView.systemUiVisibility = 0
        decorView.dispatchSystemUiVisibilityChanged(0)
        // The controller sets FULLSCREEN again in response to the dispatched change.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, fullscreenFlag())

        // a finishing activity still gets the flags, its listener is not told
        activity.finish()
        systemUi.updateFullscreen(false)
        assertEquals(0, fullscreenFlag())
        // changes still holds only the first true.
        assertEquals(listOf(true), changes)
    }
}
