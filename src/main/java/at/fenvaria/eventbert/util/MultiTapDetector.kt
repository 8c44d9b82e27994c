package at.fenvaria.eventbert.util

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration

/**
 * Counts taps on a view. Each tap reports the count so far with false. A series ends when no tap
 * follows within the double-tap timeout; its count is then reported once more with true and
 * counting starts again.
 */
class MultiTapDetector(view: View, private val callback: (Int, Boolean) -> Unit) {
    private var numberOfTaps = 0
    private val handler = Handler(Looper.getMainLooper())
    private val seriesEnded = Runnable {
        val taps = numberOfTaps
        numberOfTaps = 0
        callback(taps, true)
    }

    init {
        view.setOnClickListener {
            handler.removeCallbacks(seriesEnded)
            numberOfTaps++
            callback(numberOfTaps, false)
            handler.postDelayed(seriesEnded, ViewConfiguration.getDoubleTapTimeout().toLong())
        }
    }
}
