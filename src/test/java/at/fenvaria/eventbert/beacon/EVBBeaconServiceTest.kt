/*
 * Tests EVBBeaconService under Robolectric, where no Bluetooth scan happens. Each test builds a
 * StandInEvent, grants location and Bluetooth permissions, starts the service, then takes the
 * first ranging notifier registered with the BeaconManager and calls didRangeBeaconsInRegion with
 * hand-built beacons. A fixed distance calculator turns RSSI into distance (−60 gives 2.0, −80
 * about 2.67, −50 about 1.67), so which beacon is nearest is known in advance. Results are read
 * from the ranged callback, notification 222, the logged-beacon table and the backend's recorded
 * uploads. The backend is stopped in each test's finally block.
 */
package at.fenvaria.eventbert.beacon

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.StandInEvent.Companion.waitFor
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Bluetooth is a device: the test begins behind it, handing the service's ranging notifier the
 * beacons a scan would have found.
 */
@RunWith(RobolectricTestRunner::class)
class EVBBeaconServiceTest {
    /**
     * Robolectric's application, cast to Application below to grant permissions and to read the
     * services it was asked to start.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Major is always "1" and txPower -59; the minor picks the room beacon, and the UUID defaults
     * to the sample's room UUID in lower case.
     */
    private fun beacon(minor: Int, rssi: Int, uuid: String = "f7826da6-4fa2-4e98-8024-bc5b71e0893e") =
        Beacon.Builder().setId1(uuid).setId2("1").setId3(minor.toString()).setRssi(rssi).setTxPower(-59).build()

    /**
     * Moves the styling's tracking window so that it runs from yesterday to the day after tomorrow
     * and holds now. Eleven scans then name the room, raise the room notification and upload the
     * logged beacons. A later MainActivity resume starts the service again.
     */
    @Test
    fun withinItsTrackingWindowTheServiceStartsAndRangedRoomBeaconsNameTheRoomAndAreLoggedAndUploaded() {
        val event = StandInEvent(context)
        val styling = File(event.dir, "demo/styling.json")
        // StandInEvent only shifted the event day; the window's two ends are replaced here, before
        // the sync, so that the stored styling already carries the current window.
        styling.writeText(styling.readText().replace("2024-05-01T", "${LocalDate.now().minusDays(1)}T").replace("2024-05-03T", "${LocalDate.now().plusDays(2)}T"))
        event.sync()
        val rooms = mutableListOf<String?>()
        // Records the room named after each scan; the last entry belongs to the final scan.
        val callback = object : BeaconRangingCallback {
            override fun onBeaconRanged(beacons: Collection<Beacon>, region: Region, nearestBeacon: Beacon?, currentRoom: AgendaItemRoom?) {
                rooms += currentRoom?.agendaItemRoomHeader?.title
            }
        }
        try {
            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            PreferenceHelper.setIndoorNavigationState(true, context)
            // Global distance calculator: distance = -rssi / 30, so a stronger signal counts as
            // nearer.
            Beacon.setDistanceCalculator { _, rssi -> -rssi / 30.0 }
            EVBBeaconService.registerBeaconRangedCallback(callback)
            // create() followed by startCommand runs the service as a start request would, which
            // registers its ranging notifier.
            val service = Robolectric.buildService(EVBBeaconService::class.java).create().startCommand(0, 1)
            // first() also asserts that the service has registered a notifier with the
            // BeaconManager.
            val notifier = BeaconManager.getInstanceForApplication(context).rangingNotifiers.first()

            // the styling's threshold is 20 logged beacons; two room beacons are logged per scan
            repeat(11) {
                // The third beacon is nearer still (1.67) but has another UUID; the minors and
                // UUID asserted below show it is neither logged nor uploaded.
                notifier.didRangeBeaconsInRegion(listOf(beacon(1, -60), beacon(2, -80), beacon(7, -50, "e2c56db5-dffb-48d2-b060-d0f5a71096e0")), Region(EVBBeaconService.BEACON_REGION, null, null, null))
            }

            assertEquals("Main hall", rooms.last())
            val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(222)
            assertEquals("Main hall", shown.extras.getString(Notification.EXTRA_TITLE))
            // The upload runs in the background, so the backend is polled until all 22 beacons (11
            // scans times 2) have arrived.
            waitFor("logged beacons uploaded") { event.backend.loggedBeacons.size == 22 }
            assertEquals(setOf(1, 2), event.backend.loggedBeacons.map { it["minor"].asInt }.toSet())
            // The beacon was built with a lower-case UUID but arrives in upper case.
            assertEquals("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", event.backend.loggedBeacons.first()["uuid"].asString)
            waitFor("uploaded beacons marked synced") { DatabaseHandler.getDB().loggedBeaconDao().getAllNonSyncedLoggedBeaconsAsync().isEmpty() }
            // Destroyed before the activity starts, so the started-service check below depends on
            // MainActivity alone.
            service.destroy()

            // MainActivity's resume starts the service while the tracking window lasts.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Drains Robolectric's queue of started services until it returns null, because other
            // services may have been started before the beacon service.
            val started = generateSequence { shadowOf(context as Application).nextStartedService?.component?.className }.toList()
            assertTrue(EVBBeaconService::class.java.name in started)
        } finally {
            EVBBeaconService.deregisterBeaconRangedCallback(callback)
            event.stop()
        }
    }

    /**
     * Without any styling the service still starts in the foreground. After a sync that lowers the
     * maximum beacon count from 5 to 1, a scan of minors 2 (distance 2.67) and 1 (distance 2.0)
     * logs only minor 1.
     */
    @Test
    fun beforeTheFirstSyncTheServiceStartsAndAfterItLogsOnlyTheNearestRoomBeaconsUpToTheTrackingCount() {
        val event = StandInEvent(context)
        try {
            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            PreferenceHelper.setIndoorNavigationState(true, context)
            Beacon.setDistanceCalculator { _, rssi -> -rssi / 30.0 }
            // no styling yet: zero settings
            val unsynced = Robolectric.buildService(EVBBeaconService::class.java).create().startCommand(0, 1)
            // A foreground notification shows that the service called startForeground although no
            // settings were synced yet.
            assertNotNull(shadowOf(unsynced.get()).lastForegroundNotification)
            unsynced.destroy()

            val styling = File(event.dir, "demo/styling.json")
            // The search text must match the sample's formatting exactly; otherwise nothing is
            // replaced and the limit stays 5.
            styling.writeText(styling.readText().replace("\"beacon_tracking_max_beacon_count\": 5", "\"beacon_tracking_max_beacon_count\": 1"))
            event.sync()
            val service = Robolectric.buildService(EVBBeaconService::class.java).create().startCommand(0, 1)
            BeaconManager.getInstanceForApplication(context).rangingNotifiers.first()
                .didRangeBeaconsInRegion(listOf(beacon(2, -80), beacon(1, -60)), Region(EVBBeaconService.BEACON_REGION, null, null, null))

            // Only the nearer of the two room beacons is logged, since the synced maximum is 1.
            assertEquals(listOf(1), DatabaseHandler.getDB().loggedBeaconDao().getAllNonSyncedLoggedBeaconsAsync().map { it.minor })
            service.destroy()
        } finally {
            event.stop()
        }
    }

    /**
     * The room's plan is served at one byte a second, so the whole 30-byte plan takes about 30 s
     * to arrive. Ranging must still return within 10 s and leave the room notification titled with
     * the room.
     */
    @Test
    fun aSlowRoomPlanHoldsTheRangingNotificationBackOnlyAFewSeconds() {
        val event = StandInEvent(context)
        // a plan whose 30 bytes come one a second
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/plan.png") { exchange ->
            exchange.sendResponseHeaders(200, 30)
            repeat(30) { exchange.responseBody.write(0); exchange.responseBody.flush(); Thread.sleep(1000) }
            exchange.close()
        }
        server.start()
        try {
            val rooms = File(event.dir, "demo/rooms.json")
            // replaceFirst sets the plan URL only on the first room whose plan is null in the
            // sample's rooms.json.
            rooms.writeText(rooms.readText().replaceFirst("\"plan\": null", "\"plan\": \"http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/plan.png\""))
            event.sync()
            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            val service = Robolectric.buildService(EVBBeaconService::class.java).create().startCommand(0, 1)

            val start = System.currentTimeMillis()
            BeaconManager.getInstanceForApplication(context).rangingNotifiers.first()
                .didRangeBeaconsInRegion(listOf(beacon(1, -60)), Region(EVBBeaconService.BEACON_REGION, null, null, null))
            // Well under the roughly 30 s the full plan would take.
            assertTrue(System.currentTimeMillis() - start < 10_000)
            assertEquals("Main hall", shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(222).extras.getString(Notification.EXTRA_TITLE))
            service.destroy()
        } finally {
            // Stops at once (delay 0) and runs in finally so the slow handler does not keep the
            // port after a failing assertion.
            server.stop(0)
            event.stop()
        }
    }
}
