/*
 * Checks how LocationServiceManager handles the location-updates foreground service. startService
 * both starts the service and stores the challenge intent, which loadLocationUpdatesIntent reads
 * back until deleteStoredLocationUpdateIntent removes it. The second test drives the service
 * through Robolectric's service controller, taps its foreground notification twice, starts it
 * again and stops it.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceManagerTest {
    @Test
    fun challengeIntentIsStoredForTheServiceUntilDeleted() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val challenge = Intent()
            .putExtra(LocationUpdatesForegroundService.CHALLENGE_ID, 12L)
            .putExtra(LocationUpdatesForegroundService.GET_READY_MESSAGE, "Get ready; go to the hall")
            .putExtra(LocationUpdatesForegroundService.DESTINATION_LATITUDE, 48.2082)
            .putExtra(LocationUpdatesForegroundService.DESTINATION_LONGITUDE, 16.3738)
            .putExtra(LocationUpdatesForegroundService.DESTINATION_RANGE, 25.0)

        LocationServiceManager.startService(context, challenge)

        // nextStartedService pops one recorded start at a time; generateSequence drains them until
        // null, so the check does not depend on how many other services were started before.
        val started = generateSequence { shadowOf(context as android.app.Application).nextStartedService }.map { it.component?.className }.toList()
        assertEquals(true, LocationUpdatesForegroundService::class.java.name in started)
        val loaded = LocationServiceManager.loadLocationUpdatesIntent(context)!!
        assertEquals(12L, loaded.getLongExtra(LocationUpdatesForegroundService.CHALLENGE_ID, 0))
        assertEquals("Get ready; go to the hall", loaded.getStringExtra(LocationUpdatesForegroundService.GET_READY_MESSAGE))
        // A delta of 0.0 demands the exact double back, so storing the intent must not lose
        // precision.
        assertEquals(48.2082, loaded.getDoubleExtra(LocationUpdatesForegroundService.DESTINATION_LATITUDE, 0.0), 0.0)
        assertEquals(25.0, loaded.getDoubleExtra(LocationUpdatesForegroundService.DESTINATION_RANGE, 0.0), 0.0)

        LocationServiceManager.deleteStoredLocationUpdateIntent(context)
        assertNull(LocationServiceManager.loadLocationUpdatesIntent(context))
    }

    @Test
    fun theRunningServiceStartedAgainStopsOnRequestAndItsNotificationOpensTheAppOnEveryTap() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val app = shadowOf(context as android.app.Application)
        val challenge = Intent().putExtra(LocationUpdatesForegroundService.GET_READY_MESSAGE, "Get ready")
        LocationServiceManager.startService(context, challenge)
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1, after which the service has posted its foreground notification.
        val service = Robolectric.buildService(LocationUpdatesForegroundService::class.java).create().startCommand(0, 1)

        // The content intent of the last foreground notification is the PendingIntent a tap sends.
        val tap = shadowOf(service.get()).lastForegroundNotification.contentIntent
        // Sending it twice checks that it works on every tap, not just the first: each send must
        // start MainActivity.
        repeat(2) {
            tap.send()
            assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        }

        // A second start, with start id 2, hits the service while it is already running;
        // stopService must then record a stop of that service.
        LocationServiceManager.startService(context, challenge)
        service.startCommand(0, 2)
        LocationServiceManager.stopService(context)
        assertEquals(LocationUpdatesForegroundService::class.java.name, app.nextStoppedService?.component?.className)
    }
}
