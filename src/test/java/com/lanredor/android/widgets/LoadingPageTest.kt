/*
 * Runs an anonymous LoadingPage subclass under Robolectric through a series of states. After each
 * step it reads back which child views are visible and, at the end, how often onShowLoading and
 * onSetupContent were called.
 */
package com.lanredor.android.widgets

import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingPageTest {

    /** Loading, an error whose tap loads again, then the content: inflated and set up once however often it shows. */
    @Test
    fun eachStateShowsItsViewAndContentIsSetUpOnce() {
        var setups = 0
        var loads = 0
        val page = object : LoadingPage(ApplicationProvider.getApplicationContext()) {
            override fun getLayoutId() = android.R.layout.simple_list_item_1
            override fun onSetupContent() { setups++ }
            override fun onShowLoading() { loads++ }
        }
        // Sets the state and calls refreshView only when a state is given. A call with no state
        // just lists the indices of the children visible after the last action.
        fun shown(state: Int? = null): List<Int> {
            state?.let { page.setState(it); page.refreshView() }
            return (0 until page.childCount).filter { page.getChildAt(it).visibility == View.VISIBLE }
        }
        assertEquals(listOf(0), shown())
        assertEquals(listOf(1), shown(1002))
        // Clicking child 1 must bring child 0 back with no setState call in between.
        page.getChildAt(1).performClick()
        assertEquals(listOf(0), shown())
        assertEquals(listOf(2), shown(1006))
        assertEquals(listOf(0), shown(1001))
        assertEquals(listOf(2), shown(1006))
        assertEquals(listOf(1, 1), listOf(loads, setups))
    }
}
