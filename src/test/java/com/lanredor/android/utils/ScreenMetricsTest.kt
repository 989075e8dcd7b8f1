/*
 * Checks ScreenMetrics conversions and screen queries under Robolectric display qualifiers: a
 * portrait xhdpi phone in one test and three landscape tablet widths in the other. At xhdpi the
 * density is 2, so each dp value doubles in pixels.
 */
package com.lanredor.android.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ScreenMetricsTest {

    private fun metrics() = ScreenMetrics.getInstance(ApplicationProvider.getApplicationContext<Context>())

    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xhdpi")
    fun phone() {
        val m = metrics()
        assertEquals(20, m.dpToPx(10))
        // 25 px divided by density 2 is 12.5, which comes back as 13.
        assertEquals(13, m.pxToDp(25f))
        assertEquals(822, m.getScreenWidth())
        assertEquals(1462, m.getScreenHeight())
        assertEquals(411, m.getScreenWidthDp())
        assertFalse(m.isTablet())
        assertFalse(m.isLandscape())
        // actionBarSize is 56dp
        assertEquals(112, m.getActionBarHeight())
        // On this phone the content width is the 822 px screen minus two action bar heights, 822 -
        // 224 = 598.
        assertEquals(822 - 2 * 112, m.getContentWidth())
        assertTrue(m.getStatusBarHeight() > 0 && m.getNavigationBarHeight() > 0)
    }

    @Test
    fun contentWidthByBucket() {
        // Each width bucket subtracts a different number of action bar heights: 4 at 1000dp, 6 at
        // 1300dp and 8 at 1500dp. 2 * widthDp is the pixel width at xhdpi.
        for ((widthDp, bars) in listOf(1000 to 4, 1300 to 6, 1500 to 8)) {
            RuntimeEnvironment.setQualifiers("w${widthDp}dp-h700dp-land-xhdpi")
            val m = metrics()
            assertEquals(2 * widthDp - bars * m.getActionBarHeight(), m.getContentWidth())
            assertTrue(m.isTablet())
            assertTrue(m.isLandscape())
        }
    }
}
