package at.fenvaria.eventbert.apiclient

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.StandInEvent.Companion.waitFor
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.data.beacon.LoggedBeacon
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.stubs.EventBackendStub
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Response

/**
 * The backend client against the stand-in backend of stubs/, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    /**
     * Robolectric's application context; StandInEvent writes its preferences and creates its
     * database through this same context.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same default preferences where StandInEvent stored current_host_url and url_key, so a
     * test that changes url_key here sends later requests to another event path.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Assigned in setUp, so each test gets its own backend on a new port and its own temporary
     * copy of the sample event.
     */
    private lateinit var event: StandInEvent
    /**
     * A getter rather than a stored value, so it always reads the backend of the event that the
     * latest setUp created.
     */
    private val backend: EventBackendStub get() = event.backend

    /** Collects one full-sync outcome. */
    private class FullSyncResult : FullSyncCallback {
        /**
         * Set last in finish, so once waitFor sees it true, success, queued and responses are
         * already filled.
         */
        var done = false
        var success = false
        /**
         * Lateinit: reading it before a callback has fired throws, which is why tests go through
         * fullSync and wait for done.
         */
        lateinit var queued: ArrayList<String>
        lateinit var responses: HashMap<String, Any>

        override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) = finish(true, queuedSyncs, responseMap)
        override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) = finish(false, queuedSyncs, responseMap)

        /**
         * Both callbacks share this path; only the success flag tells them apart.
         */
        private fun finish(success: Boolean, queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
            this.success = success
            queued = queuedSyncs
            responses = responseMap
            done = true
        }
    }

    /**
     * Registers before start() so the callback is already listed when the outcome is dispatched on
     * the main looper. It deregisters afterwards so that a second or third fullSync in the same
     * test does not also report to this FullSyncResult.
     */
    private fun fullSync(start: () -> Unit): FullSyncResult {
        val result = FullSyncResult()
        SyncManager.registerFullSyncCallback(result)
        start()
        waitFor("full sync finished") { result.done }
        SyncManager.deregisterFullSyncCallback(result)
        return result
    }

    /**
     * StandInEvent runs first because it creates the database and resets SyncManager. The two
     * callback lists are then cleared, since they are static and could still hold callbacks a
     * previous test left registered.
     */
    @Before
    fun setUp() {
        event = StandInEvent(context)
        SyncManager.temporaryFullSyncCallbacks.clear()
        SyncManager.checkLicenseCallbacks.clear()
    }

    /**
     * Stops the backend so its port and server threads do not outlive the test.
     */
    @After
    fun tearDown() = event.stop()

    /**
     * A first full sync of the sample event queues ten sub-syncs. It fills both SyncManager's
     * in-memory lists and the Room database, and records a blog sync timestamp.
     */
    @Test
    fun fullSyncFillsDatabaseAndStateAndReachesFullSyncCallback() {
        val result = fullSync { SyncManager.startFullSync(context) }

        assertTrue(result.success)
        assertEquals(
            setOf("STYLING_ITEM", "MENU_ITEMS", "AGENDA_ITEMS", "COLLECTIONS", "MAP_VIEW_ITEMS", "ROOM_ITEMS",
                "MARKET_PLACE", "BLOG_ITEM_1", "CALENDAR_1", "TIME_LINE_1"),
            result.queued.toSet()
        )
        // The response map is keyed by the same names as queued; a successful sub-sync stores its
        // retrofit Response, and its 12 menu entries match menuList's size below.
        assertEquals(12, (result.responses["MENU_ITEMS"] as Response<*>).body().let { it as List<*> }.size)
        assertEquals("Demo Event", SyncManager.styling?.title)
        assertEquals(12, SyncManager.menuList?.size)
        assertEquals(listOf("Main hall"), SyncManager.getAgendaItemById(1)?.rooms?.map { it.agendaItemRoomHeader.title })
        assertEquals(2, SyncManager.roomList?.size)
        assertEquals(1, SyncManager.mapViewItemList?.size)
        // Sorted because only the set of quiz ids is fixed, not their order.
        assertEquals(listOf(1L, 3L), SyncManager.quizList?.map { it.id }?.sorted())

        // The blog, calendar, timeline and menu counts come from the stored rows rather than from
        // SyncManager's lists.
        val db = DatabaseHandler.getDB()
        assertEquals(2, db.blogDao().getBlogByIdAsync(1)?.content?.size)
        assertEquals("City walk", DatabaseHandler.getCalendarWithEventsById(1, context)?.calendarEvents?.single()?.calendarEventHeader?.title)
        assertEquals("like", DatabaseHandler.getTimelineWithReactions(1, context)?.postings?.single()?.reactions?.single()?.type)
        assertEquals(2, DatabaseHandler.getCompleteMenuItems(context).first { it.menuItemHeader.id == 1L }.numberOfUndeletedContents)
        assertTrue(SyncFlagManager.getBlogSyncTimestamp(1, context) != null)
    }

    /**
     * Once everything has been synced, a later full sync queues only styling, menu and whatever is
     * flagged or never synced. A master-data sync queues the full set again.
     */
    @Test
    fun incrementalFullSyncRunsOnlyFlaggedOrNeverSyncedSubSyncs() {
        fullSync { SyncManager.startFullSync(context) }
        // The BLOG_ITEM type with id 1 produces the flag name "BLOG_ITEM_1", the same name that
        // appears in the queue and in isFlagSet below.
        SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.BLOG_ITEM, context, 1)

        val incremental = fullSync { SyncManager.startFullSync(context) }
        // Compared as a list, so the order is asserted as well: styling, then menu, then the
        // flagged blog.
        assertEquals(listOf("STYLING_ITEM", "MENU_ITEMS", "BLOG_ITEM_1"), incremental.queued)
        // Running the flagged sub-sync clears its flag.
        assertFalse(SyncFlagManager.isFlagSet("BLOG_ITEM_1", context))

        // A master-data sync is given the current valid token explicitly and queues all ten
        // sub-syncs although none is flagged.
        val masterData = fullSync { SyncManager.startFullSync(context, SyncManager.getValidToken(context), isMasterdataSync = true) }
        assertEquals(10, masterData.queued.size)
    }

    /**
     * The backend rejects the unknown token "stale" with 401. The sync then fetches a new token
     * and runs again, so the outcome is still success with the styling loaded.
     */
    @Test
    fun staleTokenIsRenewedOnceAfter401AndTheFullSyncRunsAgain() {
        SyncManager.storeToken(context, AccessToken("Bearer", "stale", 3600))

        val result = fullSync { SyncManager.startFullSync(context) }

        assertTrue(result.success)
        assertNotEquals("stale", SyncManager.getValidToken(context)?.token)
        assertEquals("Demo Event", SyncManager.styling?.title)
    }

    /**
     * With url_key pointing at an event the backend does not know, MENU_ITEMS fails and no further
     * sub-syncs are queued after it.
     */
    @Test
    fun unknownEventCodeFailsTheFullSync() {
        prefs.edit().putString("url_key", "event.nope").apply()

        val result = fullSync { SyncManager.startFullSync(context) }

        assertFalse(result.success)
        assertEquals(listOf("STYLING_ITEM", "MENU_ITEMS"), result.queued)
        // For a failed sub-sync the response map holds the Throwable, whose message is the HTTP
        // status, instead of a Response.
        assertEquals("404", (result.responses["MENU_ITEMS"] as Throwable).message)
    }

    /**
     * Waits for either FCM callback. If onFcmUpdateFailed fires, waitFor ends but updated stays
     * null and the !! below throws NullPointerException.
     */
    private fun updateFcmDevice(): Response<FCMRegistration> {
        var updated: Response<FCMRegistration>? = null
        var failed: Throwable? = null
        SyncManager.registerFcmUpdateCallback(object : FcmUpdateCallback {
            override fun onFcmUpdated(response: Response<FCMRegistration>) {
                updated = response
            }

            override fun onFcmUpdateFailed(t: Throwable) {
                failed = t
            }
        })
        SyncManager.updateFCMDevice(context)
        waitFor("FCM device updated") { updated != null || failed != null }
        return updated!!
    }

    /**
     * The first update has no stored device id, so it POSTs (201) and stores the returned id. The
     * second update PUTs to that id (200), so the backend still holds one device, now carrying the
     * new token.
     */
    @Test
    fun fcmDeviceIsPostedThenPutByItsStoredId() {
        // The fcm_token preference is what the backend receives as registration_id, as checked for
        // "firebase-2" below.
        prefs.edit().putString("fcm_token", "firebase-1").apply()
        val posted = updateFcmDevice()
        val id = posted.body()!!.id!!
        assertEquals(201, posted.code())
        assertEquals(id, SyncManager.getProdFCMId(context))

        prefs.edit().putString("fcm_token", "firebase-2").apply()
        val put = updateFcmDevice()
        assertEquals(200, put.code())
        assertEquals(id, put.body()!!.id)
        assertEquals("firebase-2", backend.fcmDevices[id]!!["registration_id"].asString)
        assertEquals(1, backend.fcmDevices.size)
    }

    /**
     * A stored id of 99 that the backend does not know leads to a fresh POST (201). The new id
     * replaces the stored one, and it is the only device on the backend.
     */
    @Test
    fun fcmDeviceUnknownToTheBackendIsPostedAgain() {
        prefs.edit().putString("fcm_token", "firebase-1").putLong("fcm_device_id_prod", 99).apply()

        val response = updateFcmDevice()

        assertEquals(201, response.code())
        assertEquals(response.body()!!.id, SyncManager.getProdFCMId(context))
        assertEquals(setOf(response.body()!!.id), backend.fcmDevices.keys)
    }

    /**
     * Returns license_valid on success or the failure message on failure, typed Any so that
     * assertEquals can compare either outcome.
     */
    private fun checkLicense(): Any {
        var result: Any? = null
        val callback = object : LicenseCheckCallback {
            override fun onLicenseCheckSuccess(call: Call<EventCode>, response: Response<EventCode>) {
                result = response.body()!!.license_valid
            }

            override fun onLicenseCheckFailure(t: Throwable) {
                result = t.message
            }
        }
        SyncManager.registerLicenseCheckCallback(callback)
        SyncManager.checkLicense(context)
        waitFor("licence checked") { result != null }
        SyncManager.deregisterLicenseCheckCallback(callback)
        return result!!
    }

    /**
     * The sample event answers license_valid false. For an unknown event path the failure message
     * is "404"; resetUrl follows the url_key change, as StandInEvent does after its own preference
     * writes.
     */
    @Test
    fun licenceRefusalReachesLicenseCheckCallback() {
        assertEquals(false, checkLicense())

        prefs.edit().putString("url_key", "event.nope").apply()
        SyncManager.resetUrl(context, null)
        assertEquals("404", checkLicense())
    }

    /**
     * Asks for the event codes in "en": the sample returns the single event "demo" with a single
     * language entry titled "English".
     */
    @Test
    fun eventCodesArriveWithTheirLanguages() {
        var eventCodes: List<EventCode>? = null
        var failed = false
        SyncManager.registerEventAppSyncCallback(object : EventAppsSyncCallback {
            override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
                eventCodes = response.body()
            }

            override fun onEventAppsSyncFailure(call: Call<List<EventCode>>, t: Throwable) {
                failed = true
            }
        })
        SyncManager.syncEventCodes(context, "en")

        waitFor("event codes synced") { eventCodes != null || failed }
        assertEquals("demo", eventCodes!!.single().eventCode)
        assertEquals("English", eventCodes!!.single().languages.single().langTitle)
    }

    /**
     * Two unsynced beacons (minors 1 and 2) go to the backend in insertion order. Afterwards none
     * is left unsynced. getToken runs first, and either of its callbacks ends that wait.
     */
    @Test
    fun loggedBeaconsArePostedAndMarkedSynced() {
        val dao = DatabaseHandler.getDB().loggedBeaconDao()
        for (minor in 1..2) {
            dao.insertAsync(LoggedBeacon(null, "F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, minor, 1.5, "device-1", "2024-05-02T09:00:00+0200", "demo"))
        }
        var token = false
        SyncManager.getToken(object : AccessTokenCallback {
            override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                token = true
            }
            override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                token = true
            }
        }, context)
        waitFor("token fetched") { token }

        // postLoggedBeacons is handed the list read here; the DAO marks them synced only after the
        // backend has answered, hence the wait below.
        SyncManager.postLoggedBeacons(dao.getAllNonSyncedLoggedBeaconsAsync())

        waitFor("beacons marked synced") { dao.getAllNonSyncedLoggedBeaconsAsync().isEmpty() }
        assertEquals(listOf(1, 2), backend.loggedBeacons.map { it["minor"].asInt })
        assertEquals("device-1", backend.loggedBeacons.first()["device_id"].asString)
    }

    /**
     * Builds WorkerParameters by hand: one single-thread executor, a factory that makes no
     * workers, and progress and foreground updaters whose futures never complete. With the
     * full-sync flag set, doWork must succeed, store the styling and clear the flag.
     */
    @Test
    fun backgroundSyncWorkerRunsAFullSync() {
        SyncFlagManager.setShouldDoFullSyncFlag(context)
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )

        var result: ListenableWorker.Result? = null
        // doWork runs on its own thread so the test thread stays free for waitFor to idle the main
        // looper, where the sync's answers arrive.
        thread { result = BackgroundSyncWorker(context, params).doWork() }
        waitFor("worker finished") { result != null }

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("Demo Event", DatabaseHandler.getStylingObject(context)?.title)
        assertFalse(SyncFlagManager.getShouldDoFullSyncFlag(context))
    }

    @Test
    fun urlsComposeHostSettingAndEventPath() {
        assertEquals(backend.url + "event.demo/", SyncManager.getCurrentUrl(context))
        prefs.edit().putString("current_host_url", "").apply()
        assertEquals("https://events.example/event.demo/", SyncManager.getCurrentUrl(context))
        SyncManager.setFlavorUrl("other", context)
        assertEquals("event.other", SyncManager.getFlavorUrl(context))
    }
}
