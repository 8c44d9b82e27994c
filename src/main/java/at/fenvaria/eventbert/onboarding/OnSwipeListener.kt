/*
 * Turns a view's touch stream into left and right swipe callbacks: onTouch feeds each event to a
 * GestureDetector whose listener classifies flings, and subclasses override onSwipeRight or
 * onSwipeLeft to react.
 */
package at.fenvaria.eventbert.onboarding

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeListener(context: Context) : View.OnTouchListener {

    private val gestureDetector: GestureDetector

    init {
        gestureDetector = GestureDetector(context, GestureListener())
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returns the detector's verdict, so down events and handled swipes count as consumed.
        return gestureDetector.onTouchEvent(event!!)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * The down event is taken, so the rest of the gesture reaches this listener even on a view
         * that is not clickable.
         */
        override fun onDown(e: MotionEvent): Boolean = true

        private val SWIPE_DISTANCE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100

        /**
         * Flings that are not mainly horizontal, or not past 100 px and 100 px/s, return false.
         * Example: diffX -150, diffY 40, velocityX -800 calls onSwipeLeft and returns true.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) {
                return false
            }

            var result = false
            val diffY = e2.y - e1.y
            val diffX = e2.x - e1.x

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        this@OnSwipeListener.onSwipeRight()
                    } else {
                        this@OnSwipeListener.onSwipeLeft()
                    }
                    result = true
                }
            }

            return result
        }
    }

    open fun onSwipeRight() {

    }

    open fun onSwipeLeft() {

    }
}
