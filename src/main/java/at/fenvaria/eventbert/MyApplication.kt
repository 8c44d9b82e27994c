/*
 * Ties the app's process lifecycle to data syncing and decides whether Firebase analytics and
 * crash reporting collect data. onCreate turns collection off first, then loads the flavor config,
 * stores the singleton, and registers a process-wide lifecycle observer. After that it enables
 * Firebase only for non-debug, non-Test-Lab installs from the Play Store, and on a changed version
 * code it requests a full sync. When the app comes to the foreground, the periodic background
 * worker is cancelled and flagged syncs run. When it goes to the background, the worker is
 * enqueued again. The logFirebaseEvent overloads send events only while logging is enabled,
 * creating the analytics instance on first use.
 */
package at.fenvaria.eventbert

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import at.fenvaria.eventbert.apiclient.BackgroundSyncWorker
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.FirebaseUtils
import at.fenvaria.eventbert.util.PlayStoreChecker
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.util.Properties
import java.util.concurrent.TimeUnit

open class MyApplication : Application(), LifecycleObserver{

    /**
     * Stays null until the Play Store branch of onCreate or the first logFirebaseEvent call with
     * logging enabled assigns it, so every use goes through a safe call.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Assigned only in onCreate and checked by all three logFirebaseEvent overloads; while false,
     * those calls do nothing.
     */
    var firebaseLoggingEnabled = false

    var flavorProperties: Properties? = null

    /**
     * Registered with ProcessLifecycleOwner, so onStart and onStop follow the whole app moving
     * between foreground and background, not any single activity.
     */
    private val appLifecycleObserver = object : DefaultLifecycleObserver {

        override fun onStart(owner: LifecycleOwner) {
            Log.d(TAG, "onMoveToForeground")
            setAppInBackground(false)
            FirebaseUtils.setFirebaseAppStateKey(applicationContext)
            //stop background sync, if running
            WorkManager.getInstance(applicationContext).cancelUniqueWork(BACKGROUND_SYNC_WORK_NAME)

            super.onResume(owner)
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)

            // A pending full sync takes precedence. Otherwise the agenda and map-view flags are
            // checked independently, so both silent syncs can start in the same resume.
            when (SyncFlagManager.getShouldDoFullSyncFlag(applicationContext)) {
                true -> {
                    SyncManager.startFullSync(applicationContext)
                }
                false -> {
                    if (SyncFlagManager.getShouldDoSyncFlag(SyncManager.SyncTypes.AGENDA_ITEMS, applicationContext)) {
                        SyncManager.syncAgenda(applicationContext, silentSync = true)
                    }
                    if (SyncFlagManager.getShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, applicationContext)) {
                        SyncManager.syncMapViewItems(applicationContext, silentSync = true)
                    }
                }
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            Log.d(TAG, "onMoveToBackground")
            setAppInBackground(true)
            FirebaseUtils.setFirebaseAppStateKey(applicationContext)

            // The worker is only run while the device has a network connection.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // With a 60-minute period and a 10-minute flex, WorkManager may run the worker
            // anywhere in the last 10 minutes of each 60-minute window.
            val workRequest =
                PeriodicWorkRequest.Builder(BackgroundSyncWorker::class.java, BACKGROUND_SYNC_WORKER_INTERVAL, TimeUnit.MINUTES, BACKGROUND_SYNC_WORKER_FLEX_INTERVAL, TimeUnit.MINUTES)
                    .addTag(TAG_BACKGROUND_SYNC_WORKER)
                    .setConstraints(constraints)
                    .build()

            val instance: WorkManager = WorkManager.getInstance(applicationContext)
            // KEEP leaves existing work under this name untouched and drops the new request;
            // because onStart cancels that work, a fresh request is normally what gets scheduled.
            instance.enqueueUniquePeriodicWork(BACKGROUND_SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, workRequest)

            super.onStop(owner)
        }
    }

    companion object {
        private val TAG = MyApplication::class.java.simpleName
        /**
         * Static flags shared across the process; isAppInBackground is written by the lifecycle
         * observer, and the main-activity flag by mainActivityResumed and mainActivityPaused.
         */
        private var isAppInBackground: Boolean = false
        private var isMainActivityInForeground: Boolean = false

        /**
         * Assigned in onCreate; getApplicationContext throws a NullPointerException if called
         * before then.
         */
        private var instance: MyApplication? = null

        /**
         * The unique work name is what both onStart and onStop refer to, so they act on the same
         * periodic request.
         */
        const val TAG_BACKGROUND_SYNC_WORKER = "background_sync_worker"
        const val BACKGROUND_SYNC_WORK_NAME = "background_sync_work"
        const val BACKGROUND_SYNC_WORKER_INTERVAL = 60L     //60 minutes
        const val BACKGROUND_SYNC_WORKER_FLEX_INTERVAL = 10L     //10 minutes

        fun getApplicationContext(): Context {
            return instance!!.applicationContext
        }

        fun isAppInBackground(): Boolean = isAppInBackground

        fun setAppInBackground(isInBackground: Boolean) {
            this.isAppInBackground = isInBackground
        }

        fun isMainActivityInForeground(): Boolean = isMainActivityInForeground

        fun setMainActivityInForeground(isInForeground: Boolean) {
            this.isMainActivityInForeground = isInForeground
        }

        /**
         * Only sets the foreground flag and logs; mainActivityPaused below is its counterpart.
         */
        fun mainActivityResumed() {
            Log.d(TAG, "mainActivityResumed")
            this.setMainActivityInForeground(true)
        }

        fun mainActivityPaused() {
            Log.d(TAG, "mainActivityPaused")
            this.setMainActivityInForeground(false)
        }

    }

    override fun onCreate() {

        // disable collection before anything else runs
        firebaseAnalytics?.setAnalyticsCollectionEnabled(false)
        // Crashlytics is switched off before super.onCreate, so nothing is collected until the
        // checks below decide otherwise.
        Firebase.crashlytics.isCrashlyticsCollectionEnabled = (false)
        super.onCreate()
        Log.d(TAG, "onCreate")
        Log.i(TAG, "onCreate")

        ConfigUtils.readFlavorBuildConfig(this)

        instance = this

        // Removing before adding keeps exactly one registration of this observer on the process
        // lifecycle.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)

        // Checked in order: debug build, Firebase Test Lab device, Play Store install. Only the
        // third branch enables collection, so for example a debuggable Play Store build stays
        // disabled.
        if (isDebugBuild(this)) {
            Log.d(TAG, "DEBUG BUILD - Firebase logging disabled")
            Log.i(TAG, "DEBUG BUILD - Firebase logging disabled")
            firebaseAnalytics?.setAnalyticsCollectionEnabled(false)
            Firebase.crashlytics.isCrashlyticsCollectionEnabled = (false)
            firebaseLoggingEnabled = false
        } else if ("true" == Settings.System.getString(contentResolver, "firebase.test.lab")) {
            Log.d(TAG, "TEST LAB / PRE LAUNCH TESTS - Firebase logging disabled")
            Log.i(TAG, "TEST LAB / PRE LAUNCH TESTS - Firebase logging disabled")
            firebaseAnalytics?.setAnalyticsCollectionEnabled(false)
            Firebase.crashlytics.isCrashlyticsCollectionEnabled = (false)
            firebaseLoggingEnabled = false
        } else if (PlayStoreChecker.isInstalledFromPlayStore(this)) {
            firebaseLoggingEnabled = true
            firebaseAnalytics = Firebase.analytics
            firebaseAnalytics?.setUserProperty("source", "play_store")
            firebaseAnalytics?.setAnalyticsCollectionEnabled(true)
            FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = (true)
            Log.d(TAG, "APP not installed via playstore - Firebase logging enabled")
            Log.i(TAG, "APP not installed via playstore - Firebase logging enabled")
        } else {
            Log.d(TAG, "APP not installed via playstore - Firebase logging disabled")
            Log.i(TAG, "APP not installed via playstore - Firebase logging disabled")
            firebaseAnalytics?.setAnalyticsCollectionEnabled(false)
            FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = (false)
            firebaseLoggingEnabled = false
        }

        // On a changed version code, all sync flags and timestamps are cleared and the full-sync
        // flag is set. The observer's next onResume then starts a full sync.
        when (PreferenceHelper.checkIfNewAppVersionCode(this)) {
            true -> {
                Log.d(TAG, "NEW APP VERSION CODE - app was updated")
                SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
                SyncFlagManager.setShouldDoFullSyncFlag(this)
                SyncManager.updateFlavorUrl(this)
            }
            else -> {
            }
        }
        // Stored on every launch, so the next launch compares against this version and an update
        // triggers the reset only once.
        PreferenceHelper.storeAppVersionCode(this)

    }

    /**
     * A bitwise test of FLAG_DEBUGGABLE in the installed application's flags; it does not depend
     * on BuildConfig.
     */
    fun isDebugBuild(context: Context): Boolean {
        return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    /**
     * The defaults -1 and "" mean that the parameter is omitted. For example,
     * logFirebaseEvent("x", itemId = 5) logs "x" with only ITEM_ID set to "5".
     */
    fun logFirebaseEvent(
        eventCode: String,
        itemId: Long = -1,
        itemName: String = "",
        menuItemIndex: Long = -1,
        fromWhere: String = "",
        result: String = ""
    ) {
        if (firebaseLoggingEnabled) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = Firebase.analytics
            }
            firebaseAnalytics?.also { instance ->

                val builder = ParametersBuilder()
                if (itemId != -1L && "$itemId".isNotEmpty()) {
                    builder.param(FirebaseAnalytics.Param.ITEM_ID, "$itemId")
                }
                if (itemName.isNotEmpty()) {
                    builder.param(FirebaseAnalytics.Param.ITEM_NAME, itemName)
                }
                if (menuItemIndex != -1L) {
                    // Custom parameter keys come from string resources, while item id and name use
                    // the standard FirebaseAnalytics keys.
                    builder.param(getString(R.string.fa_menuItem_selectedIndex), menuItemIndex)
                }
                if (fromWhere.isNotEmpty()) {
                    builder.param(getString(R.string.fa_calendar_subscribed_fromWhere), fromWhere)
                }
                if (result.isNotEmpty()) {
                    builder.param(getString(R.string.fa_result_of_operation), result)
                }
                instance.logEvent(eventCode, builder.bundle)
            }
        }
    }

    /**
     * Used for push-notification events: the command string is always attached, and the command id
     * only when it is not -1.
     */
    fun logFirebaseEvent(
        eventCode: String,
        pushCommand: String,
        pushCommandId: Long = -1
    ) {
        if (firebaseLoggingEnabled) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = Firebase.analytics
            }
            firebaseAnalytics?.also { instance ->
                val builder = ParametersBuilder()
                builder.param(getString(R.string.fa_notification_command), pushCommand)
                if (pushCommandId != -1L) {
                    builder.param(getString(R.string.fa_notification_command_id), pushCommandId)
                }
                instance.logEvent(eventCode, builder.bundle)
            }
        }
    }

    /**
     * Logs database problems under the loggingEvent name.
     */
    fun logFirebaseEvent(
        loggingEvent: String,
        eventCode: String?,
        databaseVersion: Int,
        error: String?
    ) {
        if (firebaseLoggingEnabled) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = Firebase.analytics
            }
            firebaseAnalytics?.also { instance ->
                val builder = ParametersBuilder()
                // A null eventCode or error is sent as the text "null", so both parameters are
                // always present; databaseVersion is widened to Long for the builder.
                builder.param(getString(R.string.fa_event_code), eventCode ?: "null")
                builder.param(getString(R.string.fa_db_version), databaseVersion.toLong())
                builder.param(getString(R.string.fa_db_error), error ?: "null")
                instance.logEvent(loggingEvent, builder.bundle)
            }
        }
    }

}
