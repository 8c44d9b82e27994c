package at.fenvaria.eventbert.notification

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.StandInEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProximityReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Sends the registered alert of map item 1 as the location manager does, with the direction filled in. */
    private fun alert(entering: Boolean) {
        val registered = PendingIntent.getBroadcast(context, 1, Intent(context, ProximityReceiver::class.java).setAction(ProximityReceiver.PROXIMITY_ALERT),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        registered.send(context, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun enteringAMapItemsAreaPostsItsTextAndLeavingWithoutTextPostsNothing() {
        val event = StandInEvent(context).sync()
        try {
            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            ProximityNotificationUtils.setProximityAlerts(context)
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

            alert(entering = false)
            assertTrue(notifications.allNotifications.isEmpty())

            alert(entering = true)
            val posted = notifications.getNotification(1)
            assertEquals("Venue", posted.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("You reached the venue.", posted.extras.getString(Notification.EXTRA_TEXT))
        } finally {
            event.stop()
        }
    }
}
