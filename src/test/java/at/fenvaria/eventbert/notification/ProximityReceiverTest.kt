/*
 * Checks that syncing an event registers one proximity alert per map item with LocationManager,
 * that the alert's broadcast to ProximityReceiver posts the item's title and text on entering and
 * nothing on leaving, and that cancelProximityAlerts removes the alerts again. The
 * DeviceLocationManager shadow records the PendingIntents given to addProximityAlert and drops
 * them in removeProximityAlert, so tests can count live registrations. alert() looks up the alert
 * registered for map item 1 and sends it with the direction extra, standing in for the location
 * service. The second test covers alerts that are registered only once MainActivity resumes after
 * location permission is granted.
 */
package at.fenvaria.eventbert.notification

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.ui.license.LicenseActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProximityReceiverTest.DeviceLocationManager::class])
class ProximityReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The device's location service keeps the proximity alerts it is given, which Robolectric's shadow does not. */
    @Implements(LocationManager::class)
    class DeviceLocationManager : ShadowLocationManager() {
        // A set, so registering the same PendingIntent twice counts once.
        val alerts = LinkedHashSet<PendingIntent>()

        @Implementation
        protected fun addProximityAlert(latitude: Double, longitude: Double, radius: Float, expiration: Long, intent: PendingIntent) {
            alerts.add(intent)
        }

        @Implementation
        protected fun removeProximityAlert(intent: PendingIntent) {
            alerts.remove(intent)
        }
    }

    /** Sends the registered alert of map item 1 as the location manager does, with the direction filled in. */
    private fun alert(entering: Boolean) {
        // FLAG_NO_CREATE returns only an existing PendingIntent with request code 1, so the !!
        // fails the test when no alert was registered for map item 1. FLAG_MUTABLE lets the
        // fill-in extra be merged when the intent is sent.
        val registered = PendingIntent.getBroadcast(context, 1, Intent(context, ProximityReceiver::class.java).setAction(ProximityReceiver.PROXIMITY_ALERT),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // The fill-in intent supplies KEY_PROXIMITY_ENTERING. The broadcast is delivered on the
        // main looper, hence the idle.
        registered.send(context, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aSyncRegistersAnAlertPerMapItemWhoseEnteringPostsItsTextAndLeavingWithoutTextNothing() {
        // Location permission is granted before the sync, so the sync itself registers the alerts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val event = StandInEvent(context)
        // a second map item beside the venue
        val items = File(event.dir, "demo/map_view_items.json")
        // Strips the brackets of the single-item array and appends a copy renamed Garden. The id
        // becomes 2 only if the file contains exactly `"id": 1,`.
        val venue = items.readText().trim().removePrefix("[").removeSuffix("]")
        items.writeText("[$venue, ${venue.replace("\"id\": 1,", "\"id\": 2,").replace("Venue", "Garden")}]")
        try {
            event.sync()
            val alerts = Shadow.extract<DeviceLocationManager>(context.getSystemService(LocationManager::class.java)).alerts
            // Two map items give two alerts.
            assertEquals(2, alerts.size)
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

            // Leaving map item 1 posts nothing.
            alert(entering = false)
            assertTrue(notifications.allNotifications.isEmpty())

            alert(entering = true)
            // Entering posts under id 1, with the item's name as title and its text as body.
            val posted = notifications.getNotification(1)
            assertEquals("Venue", posted.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("You reached the venue.", posted.extras.getString(Notification.EXTRA_TEXT))

            // as the choosers do when another event is chosen
            ProximityNotificationUtils.cancelProximityAlerts(context)
            // An empty set shows that both alerts were passed to removeProximityAlert.
            assertTrue(alerts.isEmpty())
        } finally {
            event.stop()
        }
    }

    @Test
    fun locationAllowedAfterTheFirstSyncRegistersTheAlertsWhenMainActivityResumes() {
        // Synced without location permission, so no alerts are registered yet.
        val event = StandInEvent(context).sync()
        try {
            val alerts = Shadow.extract<DeviceLocationManager>(context.getSystemService(LocationManager::class.java)).alerts
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            // MainActivity first opens LicenseActivity. After it shows up, RESULT_OK is fed back
            // as if the licence were accepted.
            StandInEvent.waitFor("licence screen") { shadowOf(main.get()).peekNextStartedActivity()?.component?.className == LicenseActivity::class.java.name }
            shadowOf(main.get()).receiveResult(shadowOf(main.get()).nextStartedActivity, Activity.RESULT_OK, null)
            assertTrue(alerts.isEmpty())

            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // Granting the permission and then pausing and resuming registers the single map
            // item's alert.
            main.pause().resume()
            assertEquals(1, alerts.size)
            alert(entering = true)
            assertEquals("You reached the venue.", shadowOf(context.getSystemService(NotificationManager::class.java))
                .getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        } finally {
            event.stop()
        }
    }
}
