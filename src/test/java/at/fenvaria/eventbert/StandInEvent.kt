package at.fenvaria.eventbert

import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.stubs.EventBackendStub
import at.fenvaria.eventbert.util.ConfigUtils
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.concurrent.CountDownLatch

/**
 * The sample event of stubs/ moved to the day after tomorrow, so that its agenda and calendar lie
 * ahead, served by the stand-in backend on a free loopback port; the app points at it through
 * "current_host_url" and starts with an empty database.
 */
class StandInEvent(private val context: Context) {
    val day: LocalDate = LocalDate.now().plusDays(2)
    val backend: EventBackendStub
    /** the served event data; files written here are served from the next request on */
    val dir: File = Files.createTempDirectory("event").toFile()

    init {
        File("stubs/sample-event").copyRecursively(dir)
        dir.walk().filter { it.isFile }.forEach { it.writeText(it.readText().replace("2024-05-02", day.toString())) }
        backend = EventBackendStub(dir).start()
        ConfigUtils.readFlavorBuildConfig(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("current_host_url", backend.url).putString("url_key", "event.demo/").apply()
        DatabaseHandler.createDB(context)
        SyncManager.clearSyncManager()
        SyncManager.clearCurrentToken(context)
        SyncManager.fullSyncInProgress = false
        SyncManager.resetUrl(context, null)
    }

    /** Runs a full sync as the app does and waits for its end. */
    fun sync(): StandInEvent {
        val done = CountDownLatch(1)
        val callback = object : FullSyncCallback {
            override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) = done.countDown()
            override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) = done.countDown()
        }
        SyncManager.registerFullSyncCallback(callback)
        SyncManager.startFullSync(context)
        waitFor("full sync finished") { done.count == 0L }
        SyncManager.deregisterFullSyncCallback(callback)
        return this
    }

    /** An FCM token in Firebase's cache, as kept once a device registered: no Play services here issue one. */
    fun withFcmToken(): StandInEvent {
        val token = JSONObject().put("token", "fcm-token").put("appVersion", "1").put("timestamp", System.currentTimeMillis())
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|1|*", token.toString()).commit()
        return this
    }

    /** The sample event "demo" in English and in German (the event "demode", a copy), after another event. */
    fun withLanguages(): StandInEvent {
        File(dir, "demo").copyRecursively(File(dir, "demode"))
        File(dir, "event_apps.json").writeText("""[
            {"id":2,"seqnbr":2,"appId":"other","title":"Other Event","logoImg":"","eventCode":"other","language":"en","languages":[]},
            {"id":1,"seqnbr":1,"appId":"demo","title":"Demo Event","logoImg":"","eventCode":"demo","language":"en","languages":[
                {"appId":"demo","eventCode":"demo","langTitle":"English","language":"en"},
                {"appId":"demo","eventCode":"demode","langTitle":"Deutsch","language":"de"}]}]""")
        return this
    }

    fun stop() = backend.stop()

    companion object {
        /** Waits up to 20 s for what a background sync brings; its answers come on the main looper. */
        fun waitFor(what: String, condition: () -> Boolean) {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(50)
            }
            assertTrue(what, condition())
        }
    }
}
