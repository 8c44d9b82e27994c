/*
 * A foreground Android service ranges iBeacons through AltBeacon and works out which room the
 * device is in from the nearest beacon listed for that room. It shows that room, a running agenda
 * item and the room plan in an ongoing notification. When indoor navigation is switched on, it
 * also logs the nearest listed beacons to the local database and posts them once enough are
 * waiting. onStartCommand loads settings and rooms, checks permissions and calls
 * startForegroundService, which registers the range notifier. Each ranging cycle then runs
 * parseBeacons, the registered callbacks, a notification rebuild and the logging. currentRoom,
 * beaconRangingIsRunning and the callback list live in the companion, so they outlive any single
 * service instance.
 */
package at.fenvaria.eventbert.beacon

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.EventApp
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.beacon.LoggedBeacon
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.PreferenceHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region
import org.joda.time.DateTime

class EVBBeaconService : Service() {

    companion object {
        private const val TAG = "EVBBeaconService"
        private const val CHANNEL_ID = "beacon_service_channel"
        private const val NOTIFICATION_ID = 222
        /**
         * onStartCommand checks this flag so that a repeated start does not set up ranging twice.
         * It is reset to false when a permission is missing and in onDestroy.
         */
        var beaconRangingIsRunning = false
        const val BEACON_REGION = "beacon_region"
        /**
         * AltBeacon layout string whose three i: fields become id1, id2 and id3, which the code
         * reads as UUID, major and minor.
         */
        const val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
        const val NOTIFICATION_ACTION_BEACON_SERVICE = "beacon_service_open_app"
        // The main thread waits for the room plan at most this long; a plan that comes later is
        // left out of the notification.
        private const val PLAN_IMAGE_TIMEOUT_SECONDS = 3L

        @SuppressLint("SimpleDateFormat")
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss:XXX"

        /**
         * Formats the timestamp stored in every LoggedBeacon written by transformAndInsertIntoDB.
         */
        val dateFormatter = SimpleDateFormat(DATE_FORMAT)

        /**
         * Room of the nearest tracked room beacon, set by parseBeacons and null when no room
         * beacon is tracked. buildNotification reads it for the title, message and plan, and every
         * callback receives it.
         */
        private var currentRoom: AgendaItemRoom? = null

        /**
         * Holds the Glide request for the plan bitmap. Each notification build overwrites it.
         */
        var target: FutureTarget<Bitmap>? = null

        /**
         * Callbacks run once per ranging cycle, after parseBeacons has updated nearestBeacon and
         * currentRoom.
         */
        private val beaconCallbacks = arrayListOf<BeaconRangingCallback>()

        /**
         * Registering the same callback twice has no effect.
         */
        fun registerBeaconRangedCallback(callback: BeaconRangingCallback) {
            if (!beaconCallbacks.contains(callback)) {
                beaconCallbacks.add(callback)
            }
        }

        fun deregisterBeaconRangedCallback(callback: BeaconRangingCallback) {
            beaconCallbacks.remove(callback)
        }
    }

    lateinit var region: Region
    private lateinit var beaconManager: BeaconManager

    /**
     * Uppercase "UUID_major_minor" keys of every beacon listed for a room, built once when ranging
     * starts. The indoor-navigation logging only keeps beacons whose key is in this list.
     */
    var regionList: ArrayList<String>? = null
    var rooms = arrayListOf<AgendaItemRoom>()
    /**
     * Keyed like regionList, this holds the last sighting of each room beacon that was nearest in
     * some cycle. getNearestRoomBeaconFromMap drops entries older than 5000 ms.
     */
    var beaconRoomMap = HashMap<String, BeaconMapObject>()
    /**
     * After parseBeacons runs, this holds the nearest ranged beacon that is not a room beacon.
     */
    var nearestBeacon: Beacon? = null
    var nearestRoomBeacon: Beacon? = null
    var notificationIconId: Int? = null
    var deviceId = -1L
    var eventApp = ""
    /**
     * These three defaults are replaced in onStartCommand by the event app settings.
     */
    var beaconCountSyncThreshold = 100
    var scanPeriod = 300000L
    var beaconTrackingCount = 1
    lateinit var handler: Handler

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Settings are read again on every start, but scanPeriod reaches the beacon manager only
     * through initBeaconManager, which runs only while beaconRangingIsRunning is false.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand - is service running: $beaconRangingIsRunning")
        deviceId = PreferenceHelper.getDeviceId(this)
        eventApp = PreferenceHelper.getEventCode(this)
        // Example: "abc/" becomes "abc". The value is stored in every logged beacon.
        if (eventApp.endsWith("/")) {
            eventApp = eventApp.removeSuffix("/")
        }
        DatabaseHandler.getDB().stylingDao().getAllStylingsAsync().let {
            var eventApp: EventApp? = it?.firstOrNull()?.eventApp
            // Example: a frequency of 300 seconds gives 300000 ms. A missing styling or app row
            // gives 0 for all three settings.
            scanPeriod = (eventApp?.beacon_tracking_frequency ?: 0) * 1000L     //frequency is given in seconds
            // A value of 0 makes checkForUpload post as soon as one unsynced entry exists.
            beaconCountSyncThreshold = eventApp?.beacon_tracking_sync_threshold ?: 0
            // A value of 0 leaves filterBeaconList empty, so nothing is logged.
            beaconTrackingCount = eventApp?.beacon_tracking_max_beacon_count ?: 0

            Log.d(TAG, "scan_frequency(milliseconds):             $scanPeriod")
            Log.d(TAG, "beaconCountSyncThreshold:   $beaconCountSyncThreshold")
            Log.d(TAG, "beaconTrackingCount:        $beaconTrackingCount")
        }

        if (!beaconRangingIsRunning) {
            beaconRangingIsRunning = true
            // check if room list is already loaded, else load rooms from DB
            if (!SyncManager.roomList.isNullOrEmpty()) {
                // Copied into a new list, so later changes to SyncManager.roomList do not alter
                // this service's rooms.
                rooms = ArrayList(SyncManager.roomList!!)
            } else {
                rooms = ArrayList(DatabaseHandler.getDB().roomDao().getAllNonDeletedRoomsAsync())
            }
            regionList = getRegionIds()
            // beaconManager is assigned before the permission check, so onDestroy can find it set
            // even though ranging never started.
            beaconManager = BeaconManager.getInstanceForApplication(this)

            // From API 31 the Bluetooth permissions are BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
            // Older versions check BLUETOOTH and BLUETOOTH_ADMIN.
            if (Build.VERSION.SDK_INT >= 31) {
                if ((checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                ) {
                    stopSelf()
                    beaconRangingIsRunning = false
                    // START_NOT_STICKY keeps the system from restarting a service that lacks
                    // permissions.
                    return START_NOT_STICKY
                }
            } else if ((checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (checkSelfPermission(permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) ||
                (checkSelfPermission(permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
            ) {
                stopSelf()
                beaconRangingIsRunning = false
                return START_NOT_STICKY
            }
            // This is the private method below, not Context.startForegroundService.
            startForegroundService()
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before onStartCommand, so buildNotification can rely on the icon id being set.
        notificationIconId = ConfigUtils.getNotificationIcon(this)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Removing the notifiers first keeps a late ranging cycle from posting the notification
        // again after it is cancelled below.
        if (this::beaconManager.isInitialized) {
            beaconManager.removeAllRangeNotifiers()
        }

        // If permissions were missing, region was never created. The fallback uses the same unique
        // id as initBeaconManager.
        if (!this::region.isInitialized) {
            region = Region(BEACON_REGION, null, null, null)
        }
        if (this::beaconManager.isInitialized) {
            beaconManager.stopRangingBeacons(region)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        cancelNotification()
        beaconRangingIsRunning = false

        // post all beacons to server before destroying service
        val unsyncedBeacons =
            DatabaseHandler.getDB().loggedBeaconDao().getAllNonSyncedLoggedBeaconsAsync()
        // Unsynced rows are handed to SyncManager before the already-synced rows are deleted.
        if (unsyncedBeacons.isNotEmpty()) {

            unsyncedBeacons.let {
                Log.d(TAG, "post beacons in on destroy, count: ${unsyncedBeacons.size}")
                SyncManager.postLoggedBeacons(it)
            }
        }
        DatabaseHandler.getDB().loggedBeaconDao().deleteAllSyncedEntriesAsync()
        super.onDestroy()
    }

    private fun startForegroundService() {
        // The channel must exist before startForeground posts a notification on it.
        // initBeaconManager must set region and the parser before startRangingBeacons.
        createNotificationChannel()

        val notification = buildNotification()
        initBeaconManager()
        startForeground(NOTIFICATION_ID, notification)
        beaconManager.startRangingBeacons(region)
    }

    /**
     * The message names the agenda item, among those current at this moment, that has a room whose
     * id equals currentRoom's. When several match, the last one wins.
     */
    private fun buildNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // The action marks intents that come from this notification.
        notificationIntent.action = NOTIFICATION_ACTION_BEACON_SERVICE

        val pendingIntent =
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val cal = Calendar.getInstance()
        var message = ""
        for (agendaItem in DatabaseHandler.getCurrentAgendaItemsWithRooms(
            cal,
            this
        )) {
            agendaItem?.rooms?.let { roomList ->
                if (!roomList.isNullOrEmpty()) {
                    for (room in roomList) {
                        if (room.agendaItemRoomHeader.id == currentRoom?.agendaItemRoomHeader?.id) {
                            message =
                                getString(R.string.beacon_service_notification_message) + " " + agendaItem.agendaItemHeader?.name

                        }
                    }
                }
            }
        }
        Log.d(TAG, "message: $message")
        val notificationBuilder = Notification.Builder(this, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setSmallIcon(notificationIconId!!)
            .setAutoCancel(true)

            .setContentTitle(
                currentRoom?.agendaItemRoomHeader?.title ?: getString(R.string.location_determination_active)
            )
            .setOnlyAlertOnce(true)

        // Without a matching agenda item the notification shows only the title.
        if (message.isNotEmpty()) {
            notificationBuilder.setContentText(message)
        }

        try {

            val roomImage = currentRoom?.agendaItemRoomHeader?.plan
            Log.d(TAG, "roomImage: $roomImage")
            roomImage?.let { roomImage ->

                val latch = CountDownLatch(1)

                // FutureTarget.get blocks, and Glide refuses it on the main thread, so the load
                // runs on a worker thread while the caller waits on the latch.
                thread(start = true) {
                    try {
                        target = Glide.with(this)
                            .asBitmap()
                            .load(roomImage)
                            .submit()
                        // After PLAN_IMAGE_TIMEOUT_SECONDS this throws a timeout exception, which
                        // is caught. The notification is then built without a picture.
                        val imageBitmap = target!!.get(PLAN_IMAGE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        // Show the room plan as big picture in the notification
                        notificationBuilder.setStyle(
                            Notification.BigPictureStyle()
                                .bigPicture(imageBitmap)
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        latch.countDown()
                    }
                }
                // Blocks until the plan image has loaded, failed or taken longer than
                // PLAN_IMAGE_TIMEOUT_SECONDS; countDown() runs in finally, so this never waits longer.
                latch.await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Built only after the latch is released, so a style set by the worker is included.
        return notificationBuilder.build()
    }

    private fun cancelNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Creating a channel with an existing id does not create a second channel. IMPORTANCE_LOW
     * keeps the notification silent.
     */
    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "Foreground Beacon Service Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }

    private fun initBeaconManager() {
        region = Region(BEACON_REGION, null, null, null)
        // Clearing the parsers leaves only the iBeacon layout active.
        beaconManager.beaconParsers.clear()
        beaconManager.beaconParsers.add(
            BeaconParser().setBeaconLayout(
                IBEACON_LAYOUT
            )
        )
        // Each scan cycle lasts scanPeriod, followed by a 1000 ms pause. With the default, that is
        // 300000 ms of scanning per cycle.
        beaconManager.foregroundScanPeriod = scanPeriod
        beaconManager.backgroundScanPeriod = scanPeriod
        beaconManager.backgroundBetweenScanPeriod = 1000L
        beaconManager.foregroundBetweenScanPeriod = 1000L

        val notification = buildNotification()
        // AltBeacon scans from its own foreground service with this notification and id, so the
        // library and this service share one notification.
        beaconManager.setEnableScheduledScanJobs(false)
        beaconManager.enableForegroundServiceScanning(notification, NOTIFICATION_ID)

        // Runs once per ranging cycle. It resolves the room, informs callbacks, refreshes the
        // notification and, if indoor navigation is on, logs the nearest listed beacons.
        beaconManager.addRangeNotifier { beacons, region ->
            Log.d(TAG, "")
            Log.d(TAG, "beacons ranged: ${beacons.size}")
            parseBeacons(beacons)

            // execute callbacks
            beaconCallbacks.forEach { callback ->
                callback.onBeaconRanged(beacons, region, nearestBeacon, currentRoom)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, buildNotification())
            val isIndoorNavigationActive = PreferenceHelper.getIndoorNavigationState(this)
            Log.d(TAG, "indoor navigation active: $isIndoorNavigationActive")
            if (isIndoorNavigationActive) {
                val regionBeacons = ArrayList<Beacon>()

                beacons.forEach { beacon ->
                    val currentRegionString =         // format: uuid_major_minor
                        "${beacon.id1.toString().uppercase()}_" +
                                "${beacon.id2}_" +
                                "${beacon.id3}"
                    for (regionId in regionList!!) {
                        if (regionId == currentRegionString) {
                            regionBeacons.add(beacon)
                            break
                        }
                    }
                }

                // sort by distance, nearest first
                if (regionBeacons.size > 1) {
                    // Ascending distance, so the nearest beacon comes first.
                    regionBeacons.sortBy { it.distance }
                }

                val filterBeaconList = ArrayList<Beacon>()
                // return@forEach skips only the current element, so the loop keeps the first
                // beaconTrackingCount beacons. Example: a count of 2 with 5 listed beacons logs
                // the nearest 2.
                regionBeacons.forEach { beacon ->
                    if (filterBeaconList.size < beaconTrackingCount) {
                        filterBeaconList.add(beacon)
                    } else {
                        // skip remaining beacons once the max count is reached
                        return@forEach
                    }
                }
                transformAndInsertIntoDB(filterBeaconList)
                checkForUpload()
            }
        }
    }

    /**
     * The comparison is strict. With a threshold of 100, the post happens at 101 unsynced rows.
     */
    private fun checkForUpload() {
        val unsyncedBeacons =
            DatabaseHandler.getDB().loggedBeaconDao().getAllNonSyncedLoggedBeaconsAsync()

        Log.d(TAG, "beacon sync threshold: $beaconCountSyncThreshold")
        Log.d(TAG, "unsyncedBeaconsCount: ${unsyncedBeacons.size}")
        if (unsyncedBeacons.size > beaconCountSyncThreshold) {
            Log.d(TAG, "unsyncedBeacons: ${unsyncedBeacons.size} - SYNC")
            // post the logs
            unsyncedBeacons.let {
                SyncManager.postLoggedBeacons(it)
            }
        } else {
            Log.d(TAG, "unsyncedBeacons: ${unsyncedBeacons.size} - NO SYNC")
        }
    }

    /**
     * Writes one unsynced row per beacon. Every row from one call shares the same timestamp.
     */
    private fun transformAndInsertIntoDB(beacons: java.util.ArrayList<Beacon>) {
        // insert into DB
        val date = Date()
        val dateString = dateFormatter.format(date)

        for (beacon in beacons) {
            val currentId1 = beacon.id1.toString().uppercase()  // UUID
            val currentId2 = beacon.id2.toInt()  // Major
            val currentId3 = beacon.id3.toInt()  // Minor
            val currentDistance = beacon.distance
            val currentDeviceId = deviceId.toString()  // String
            val currentSyncedState = false
            val loggedBeaconEntry = LoggedBeacon(
                null,
                currentId1,
                currentId2,
                currentId3,
                currentDistance,
                currentDeviceId,
                dateString,
                eventApp,
                currentSyncedState
            )
            DatabaseHandler.getDB().loggedBeaconDao().insertAsync(loggedBeaconEntry)
        }
    }

    /**
     * Works in two stages. First it finds the nearest room beacon of this cycle and records it in
     * beaconRoomMap. Then it takes the nearest of all map entries younger than 5000 ms. Example:
     * room beacon A is seen at 2.0 m, and one second later the nearest is B at 3.0 m. A stays
     * nearest until its entry is 5000 ms old.
     */
    private fun parseBeacons(beacons: Collection<Beacon>) {
        // always have cleared values, beaconRoomMap is used for tracking
        nearestBeacon = null
        nearestRoomBeacon = null

        for (beacon in beacons) {
            if (checkIfNearestBeaconIsRoomBeacon(beacon)) {
                if (nearestRoomBeacon == null) {
                    nearestRoomBeacon = beacon
                } else if (beacon.distance < nearestRoomBeacon!!.distance) {
                    nearestRoomBeacon = beacon
                }
            } else {
                if (nearestBeacon == null) {
                    nearestBeacon = beacon
                } else if (beacon.distance < nearestBeacon!!.distance) {
                    nearestBeacon = beacon
                }
            }
        }

        // add beacons to a map for tracking
        getRegionForAltBeacon(nearestRoomBeacon)?.let {
            // The entry just written is always fresh, so it survives the pruning that follows.
            if (nearestRoomBeacon != null) {
                beaconRoomMap[it] = BeaconMapObject(nearestRoomBeacon!!.distance, nearestRoomBeacon!!, DateTime.now())
            }
        }

        // retrieve nearest beacon from map
        nearestRoomBeacon = getNearestRoomBeaconFromMap()


        Log.d(TAG, "NearestBeacon: ${nearestRoomBeacon?.id2}/${nearestRoomBeacon?.id3}")

        if (rooms.isNotEmpty()) {
            if (nearestRoomBeacon != null) {
                val currentId1 = nearestRoomBeacon!!.id1.toString().uppercase()
                val currentId3 = nearestRoomBeacon!!.id3.toString()
                val currentId2 = nearestRoomBeacon!!.id2.toString()
                rooms.forEach { room ->
                    if (!room.beacons.isNullOrEmpty()) {
                        room.beacons!!.forEach { beaconHeader ->
                            val beaconId1 = beaconHeader.uuid.uppercase()
                            val beaconId3 = beaconHeader.minor.toString()
                            val beaconId2 = beaconHeader.major.toString()

                            // If several rooms list the same beacon, the last room checked becomes
                            // currentRoom.
                            if (beaconId1 == currentId1 && beaconId3 == currentId3 && beaconId2 == currentId2) {
                                currentRoom = room
                                Log.d(TAG, "set current room to : ${room.agendaItemRoomHeader?.title}")
                            }
                        }
                    }
                }
            }
        }
        // With no room beacon tracked, the notification falls back to the generic title.
        if (nearestRoomBeacon == null) {
            currentRoom = null
        }

    }

    /**
     * The first header that matches decides the result. A matching header marked deleted gives
     * false, even if a later room lists the same beacon.
     */
    private fun checkIfNearestBeaconIsRoomBeacon(nearestBeacon: Beacon): Boolean {
        for (room in rooms) {
            room.beacons?.let { beaconList ->
                if (beaconList.isNullOrEmpty()) return@let
                for (beaconHeader in beaconList) {
                    if (beaconHeader.uuid.uppercase() == nearestBeacon.id1.toString()
                            .uppercase() && beaconHeader.major.toString() == nearestBeacon.id2.toString() && beaconHeader.minor.toString() == nearestBeacon.id3.toString()
                    ) {
                        return !beaconHeader.deleted
                    }
                }
            }
        }
        return false
    }

    private fun getRegionIds(): java.util.ArrayList<String> {
        val list = java.util.ArrayList<String>()
        Log.d(TAG, "getRegionList")
        Log.d(TAG, "rooms: ${rooms.size}")
        rooms.forEach { room ->
            Log.d(TAG, "room: ${room.agendaItemRoomHeader.title}")
            if (!room.beacons.isNullOrEmpty()) {
                room.beacons!!.forEach { roomBeaconRegion ->
                    val region = roomBeaconRegion.uuid + "_" + roomBeaconRegion.major + "_" + roomBeaconRegion.minor
                    Log.d(TAG, "room beacon: ${region.uppercase()}")
                    list.add(region.uppercase())
                }
            } else {
                Log.d(TAG, "room beacon: NULL")
            }
        }

        return list
    }

    /**
     * Produces the same uppercase UUID_major_minor key as getRegionIds, so map keys and regionList
     * entries compare equal.
     */
    private fun getRegionForAltBeacon(nearestBeacon: Beacon?): String? {
        return nearestBeacon?.let {
            "${it.id1}_${it.id2}_${it.id3}".uppercase()
        }
    }

    private fun getNearestRoomBeaconFromMap(): Beacon? {
        // 1. remove all beacons older than 5000ms
        HashMap(beaconRoomMap).forEach {
            val agePlusCurrentTime = System.currentTimeMillis()
            val currentBeaconTime = it.value.dateTime.millis + 5000
            if (agePlusCurrentTime >= currentBeaconTime) {
                Log.d(TAG, "Delete from beaconMap")
                beaconRoomMap.remove(it.key)
            }

        }

        var nearestBeaconFromMap: Beacon? = null
        // find the nearest of the tracked beacons
        beaconRoomMap.forEach { entry ->

            if (nearestBeaconFromMap == null) {
                nearestBeaconFromMap = entry.value.beacon
            } else if (nearestBeaconFromMap!!.distance > entry.value.distance) {
                nearestBeaconFromMap = entry.value.beacon
            }
        }

        return nearestBeaconFromMap
    }



    /**
     * Records one sighting. distance is the beacon's distance at the moment it was recorded, and
     * dateTime drives the 5000 ms expiry.
     */
    inner class BeaconMapObject(
        val distance: Double,
        val beacon: Beacon,
        val dateTime: DateTime
    )
}
