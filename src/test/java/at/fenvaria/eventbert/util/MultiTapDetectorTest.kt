/*
 * Checks that MultiTapDetector groups clicks on a view into series, reporting each click with a
 * running count and a final report once the double-tap timeout passes without another click.
 */
package at.fenvaria.eventbert.util

import android.view.View
import android.view.ViewConfiguration
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MultiTapDetectorTest {
    @Test
    fun fiveQuickTapsEndAsOneSeriesOfFive() {
        val view = View(ApplicationProvider.getApplicationContext())
        val reports = mutableListOf<Pair<Int, Boolean>>()
        MultiTapDetector(view) { taps, last -> reports.add(taps to last) }

        repeat(5) { view.performClick() }
        // Idling one millisecond past the double-tap timeout ends the series, giving (5, true)
        // before a new series starts at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1L))
        view.performClick()
        // A lone click gives (1, false) and, after the timeout, (1, true).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(listOf(1 to false, 2 to false, 3 to false, 4 to false, 5 to false, 5 to true, 1 to false, 1 to true), reports)
    }
}
