/*
 * Runs a foreground service that takes high-accuracy fused location fixes, broadcasts each fix
 * locally and checks it against one challenge destination loaded once in onCreate. When a fix is
 * within range, it posts a destination notification: on a sounding channel the first time a
 * quiz/challenge pair is reached, and on a silent channel when it is reached again. Three misses
 * in a row remove those notifications and allow a new one. onCreate must parse the stored intent,
 * create the channels and call startForeground before location setup, onStartCommand registers for
 * updates, and onDestroy removes them. The nested launcher holds flags shared by all callers, so a
 * stop requested during startup is carried out once onCreate or onStartCommand reports back.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.ui.quiz.QuizChallengeFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.LocationServiceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import kotlin.concurrent.thread

/**
 * Binding is not supported, so callers control the service only through the companion's start and
 * stop.
 */
class LocationUpdatesForegroundService: Service() {

    private val TAG: String = this.javaClass.simpleName

    /**
     * The pending Glide bitmap request for the latest destination notification image; each new
     * call to showDestinationReachedNotification clears it before starting another.
     */
    var target: FutureTarget<Bitmap>? = null

    private var mNotificationManager: NotificationManager? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    /**
     * Counts fixes in a row that fall outside the range, and any fix in range resets it to zero.
     * For example, the fixes in, out, out, out cancel the destination notifications on the third
     * out.
     */
    private var locationNotFoundTickCounter = 0

    /**
     * Asks for a fix every 10 s, and accepts fixes as often as every 5 s when other clients
     * already receive them.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS = 10000L
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2

    /**
     * The low-importance channel that carries only the ongoing foreground notification.
     */
    private val CHANNEL_ID = "channel_01"
    private val CHANNEL_NAME = "Quiz background notifications"

    /**
     * Set only in onNewLocation, to the most recent fix.
     */
    private var mLocation: Location? = null

    private var destinationReachedNotificationBuilder: NotificationCompat.Builder? = null
    private var ongoingNotificationBuilder: NotificationCompat.Builder? = null
    private var locationNotification: Notification? = null
    /**
     * True from the first in-range fix until three misses in a row, so a stay within range posts
     * at most one destination notification.
     */
    private var alreadyNotified = false
    private var alreadyNotifiedFound = false
    private var alreadyNotifiedSearching = true

    companion object {
        /**
         * Goes through the launcher so isStarting is set before the system starts the service.
         */
        @JvmStatic fun start(context: Context) {
            LAUNCHER.startService(context)
        }

        /**
         * With forceStop the service stops at once; otherwise the launcher defers the stop while a
         * start is still pending.
         */
        @JvmStatic fun stop(context: Context, forceStop: Boolean) {
            LAUNCHER.stopService(context, forceStop)
        }

        /**
         * A single launcher per process, so its isStarting and shouldStop flags are shared by
         * every start and stop call.
         */
        private val LAUNCHER = ForegroundServiceLauncher(LocationUpdatesForegroundService::class.java)

        const val NOTIFICATION_ID = 12345678
        /**
         * The sounding and silent destination notifications use separate ids, so posting one can
         * cancel the other.
         */
        const val NOTIFICATION_ID_LOCATION = 23456789
        const val NOTIFICATION_ID_LOCATION_SILENT = 3456789
        /**
         * The local broadcast action and its extras, with latitude and longitude as doubles and
         * accuracy as a float.
         */
        const val RECEIVER_LOCATION_ACTION = "receiver_location_action"
        const val RECEIVER_LOCATION_LATITUDE = "receiver_location_latitude"
        const val RECEIVER_LOCATION_LONGITUDE = "receiver_location_longitude"
        const val RECEIVER_LOCATION_ACC = "receiver_location_accuracy"

        const val CHANNEL_ID_DESTINATION = "channel_02"
        const val CHANNEL_NAME_DESTINATION = "Quiz destination update channel"
        const val CHANNEL_DESCRIPTION_DESTITNATION = "Used to notify you with sound the first time you reach the challenge destination."

        const val CHANNEL_ID_DESTINATION_SILENT = "channel_03"
        const val CHANNEL_NAME_DESTINATION_SILENT = "Quiz destination update channel."
        const val CHANNEL_DESCRIPTION_DESTINATION_SILENT = "Used to notify you without sound when you reenter a previously visited challenge destination."

        /**
         * Extra keys that parseIntent reads from the stored intent.
         */
        const val CHALLENGE_ID = "challenge_id"
        const val GET_READY_MESSAGE = "get_ready_message"
        const val DESTINATION_LATITUDE = "destination_latitude"
        const val DESTINATION_LONGITUDE = "destination_longitude"
        const val DESTINATION_RANGE = "destination_range"
        /**
         * Put on the intents that notifications send to MainActivity.
         */
        const val IS_QUIZ_NOTIFICATION = "is_quiz_notification"
        const val QUIZ_TITLE = "quiz_title"
        /**
         * The preference key that holds the quiz and challenge key of the last sounding
         * notification, so it lasts beyond this service instance.
         */
        const val LAST_NOTIFIED_CHALLENGE_LOCATION = "last_notified_challenge_location"
    }

    /**
     * The destination comes from the intent stored by LocationServiceManager, not from the start
     * intent, so later starts of a running service do not change it. It is parsed first because
     * getNotification and checkIfLocationReached read the fields it sets.
     */
    override fun onCreate() {
        parseIntent(LocationServiceManager.loadLocationUpdatesIntent(applicationContext))

        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Low importance keeps the permanent foreground notification from making a sound.
        val mChannel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )

        mNotificationManager?.createNotificationChannel(mChannel)

        // High importance lets the arrival notification appear as a heads-up alert.
        val destinationChannel = NotificationChannel(
            CHANNEL_ID_DESTINATION,
            CHANNEL_NAME_DESTINATION,
            NotificationManager.IMPORTANCE_HIGH)

        destinationChannel.description = CHANNEL_DESCRIPTION_DESTITNATION
        mNotificationManager?.createNotificationChannel(destinationChannel)

        val destinationChannelSilent = NotificationChannel(
            CHANNEL_ID_DESTINATION_SILENT,
            CHANNEL_NAME_DESTINATION_SILENT,
            NotificationManager.IMPORTANCE_HIGH)

        // A channel keeps its sound setting once created, so this channel stays silent.
        destinationChannelSilent.setSound(null, null)
        destinationChannelSilent.description = CHANNEL_DESCRIPTION_DESTINATION_SILENT
        mNotificationManager?.createNotificationChannel(destinationChannelSilent)

        // ContextCompat.startForegroundService in the launcher requires startForeground soon after
        // the service starts, so this call comes before the location client is set up.
        startForeground(
            NOTIFICATION_ID,
            getNotification(
            getString(R.string.quiz_foreground_notification_title),
            getReadyMessage!!))

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationCallback = object : LocationCallback() {
            // Only the newest location of each delivered batch is handled.
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                if (locationResult.lastLocation != null) {
                    onNewLocation(locationResult.lastLocation!!)
                }
            }
        }
        // Fills mLocationRequest, which onStartCommand needs before it can register.
        createLocationRequest()

        // Clears the launcher's starting flag and, if a stop arrived during startup, stops the
        // service now.
        LAUNCHER.onServiceCreated(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Service callbacks run on the main thread, so Looper.myLooper() is the main looper and
     * location callbacks arrive there too.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!,
            mLocationCallback!!, Looper.myLooper()!!
        )
        // A start of the running service does not rerun onCreate, so its start ends here too and
        // a stop deferred meanwhile takes effect.
        LAUNCHER.onServiceCreated(this)
        // The system does not recreate the service after killing it unless a new start arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Unregistering the callback ends the location updates that onStartCommand requested.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback!!)
        this.stopSelf()
    }

    /**
     * Broadcasts the fix, then decides whether to post or remove destination notifications. That
     * decision depends on alreadyNotified, the miss counter and the stored last-notified key.
     */
    private fun onNewLocation(location: Location) {
        Log.i(TAG, "New location: $location")
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        mLocation = location

        // Notify anyone listening for broadcasts about the new location.
        val intent = Intent(RECEIVER_LOCATION_ACTION)
        // mLocation was just assigned, so these extras carry real values.
        intent.putExtra(RECEIVER_LOCATION_LATITUDE, mLocation?.latitude)
        intent.putExtra(RECEIVER_LOCATION_LONGITUDE, mLocation?.longitude)
        intent.putExtra(RECEIVER_LOCATION_ACC, mLocation?.accuracy)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        // Read before the range check, and still set from an earlier run of the service.
        val lastNotifiedChallenge = sharedPref.getString(LAST_NOTIFIED_CHALLENGE_LOCATION, "")

        if (checkIfLocationReached(location)) {
            Log.d(TAG, "Challenge Destination reached")
            locationNotFoundTickCounter = 0
            // Missing ids read as 0.
            val quizId = sharedPref.getLong(QuizChallengeFragment.CHALLENGE_QUIZ_ID, 0)
            val challengeId = sharedPref.getLong(QuizChallengeFragment.CHALLENGE_ID, 0)
            var title: String? = sharedPref.getString(
                QuizChallengeFragment.QUIZ_TITLE, null)
            val imageUrl = sharedPref.getString(QuizChallengeFragment.CHALLENGE_IMAGE, null)
            var description = sharedPref.getString(
                QuizChallengeFragment.CHALLENGE_QUESTION, null)
            // The key joins the two ids as text, so quiz 12 with challenge 3 gives "123".
            val currentChallenge = quizId.toString() + challengeId.toString()
            Log.d(TAG, "currentChallenge:           $currentChallenge")
            Log.d(TAG, "lastNotifiedChallenge:      $lastNotifiedChallenge")

            // Sound only on the first arrival at a challenge, silent on re-entry
            if(!alreadyNotified)
            {
                // A new challenge gets the sounding notification, and the silent one is cancelled
                // first so the two never show together. Storing the key makes the next arrival at
                // the same challenge silent.
                if (lastNotifiedChallenge != currentChallenge) {
                    Log.d(TAG, "Notifiy with sound")
                    mNotificationManager?.cancel(
                        NOTIFICATION_ID_LOCATION_SILENT)
                    // Resource strings stand in for a missing stored title or question.
                    if(title == null)
                        title = getString(R.string.quiz_proximity_notification_title)
                    if(description == null)
                        description = getString(R.string.quiz_proximity_notification_message)
                    showDestinationReachedNotification(
                        title,
                        description,
                        imageUrl,
                        false);
                    // apply() writes the preference asynchronously.
                    sharedPref.edit().putString(LAST_NOTIFIED_CHALLENGE_LOCATION, currentChallenge).apply()
                }
                else{
                    Log.d(TAG, "Notify without sound")
                    // A repeat visit shows only the silent notification, so any sounding one still
                    // shown is removed.
                    mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION)
                    if(title == null)
                        title = getString(R.string.quiz_proximity_notification_title)
                    if(description == null)
                        description = getString(R.string.quiz_proximity_notification_message)
                    showDestinationReachedNotification(
                        title,
                        description,
                        imageUrl,
                        true);
                }
            }

            // Set on every in-range fix, so further fixes inside the range post nothing until the
            // counter clears it.
            alreadyNotified = true
        } else {
            // The counter keeps rising past three, so each further miss cancels both notifications
            // again.
            locationNotFoundTickCounter++
            Log.d(TAG, "Challenge Destination NOT reached")

            // Clear the destination notifications only after several misses in a row
            if(locationNotFoundTickCounter >= 3) {
                mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION)
                mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION_SILENT)
                // Allows the next arrival to notify again.
                alreadyNotified = false
            }
        }
    }

    /**
     * Without an intent or extras, every field keeps its default. With a range of 0.0, no distance
     * is less than it, so no fix ever counts as reached.
     */
    private fun parseIntent(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            // Each missing extra falls back to 0 or 0.0, and a missing message gives null.
            challengeId = intent.getLongExtra(CHALLENGE_ID, 0)
            getReadyMessage = intent.getStringExtra(GET_READY_MESSAGE)
            destinationLatitude = intent.getDoubleExtra(DESTINATION_LATITUDE, 0.0)
            destinationLongitude = intent.getDoubleExtra(DESTINATION_LONGITUDE, 0.0)
            destinationRange = intent.getDoubleExtra(DESTINATION_RANGE, 0.0)
        }
    }

    private var challengeId: Long = 0
    private var getReadyMessage: String? = null

    private var destinationLatitude: Double = 0.0
    private var destinationLongitude: Double = 0.0
    /**
     * Compared with the distance from Location.distanceBetween, which is in metres.
     */
    private var destinationRange: Double = 0.0

    /**
     * Builds the ongoing foreground notification. Tapping it opens MainActivity with the stored
     * quiz link when there is one, and plain otherwise.
     */
    private fun getNotification(title: String, text: String): Notification {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val universalLink = sharedPref.getString(QuizFragment.CURRENT_QUIZ_LINK, null)
        Log.d(TAG, "universalLink in service: $universalLink")

        val contentIntent: PendingIntent

        if (universalLink != null) {
            // The last path segment is the quiz id, so a link ending in "/42" gives 42. A segment
            // that is not a number throws NumberFormatException. The id serves as the request
            // code, so each quiz gets its own PendingIntent.
            val quizId: Int = universalLink.split("/").last().toInt()

            Log.d(TAG, "quizId: $quizId")

            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.action = "notification_action"
            notificationIntent.putExtra("url", universalLink)
            notificationIntent.putExtra(IS_QUIZ_NOTIFICATION, true)

            // Not one-shot: the ongoing notification stays, and every tap opens the quiz.
            contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.getActivity(this,
                    quizId,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getActivity(
                    this,
                    quizId,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }
        else {
            // Without a link, request code 0 is used and no url or action is set.
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(IS_QUIZ_NOTIFICATION, true)
            contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.getActivity(this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getActivity(this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }

        val iconId = ConfigUtils.getNotificationIcon(this)

        // setOngoing keeps the user from swiping the foreground notification away.
        val builder = NotificationCompat.Builder(this@LocationUpdatesForegroundService, CHANNEL_ID)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(title)
            .setOngoing(true)
            .setSmallIcon(iconId)
            .setTicker(text)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent)

        return builder.build()
    }

    /**
     * reportSilent picks both the channel and the notification id. The text notification is posted
     * at once, and an optional image is added later from a background thread.
     */
    private fun showDestinationReachedNotification(
        title: String,
        text: String,
        image: String?,
        reportSilent: Boolean)
    {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val universalLink = sharedPref.getString(QuizFragment.CURRENT_QUIZ_LINK, null)
        val contentIntent: PendingIntent
        // The tap and the action button share this one-shot PendingIntent, so only the first of
        // them to be used launches MainActivity.
        if (universalLink != null) {
            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.action = "notification_action"
            notificationIntent.putExtra("url", universalLink)
            contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            }
        } else {
            // Without a stored link, the tap only opens MainActivity.
            contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), 0)
            }
        }
        val iconId = ConfigUtils.getNotificationIcon(this)
        val mBuilder = if(reportSilent) {
            NotificationCompat.Builder(applicationContext, CHANNEL_ID_DESTINATION_SILENT)
                .setSmallIcon(iconId)
                .setContentTitle(title)
        } else {
            NotificationCompat.Builder(applicationContext, CHANNEL_ID_DESTINATION)
                .setSmallIcon(iconId)
                .setContentTitle(title)
        }
        // Auto-cancel removes the notification when it is tapped.
        mBuilder
            .setContentText(text)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTicker(text)
            .setContentIntent(contentIntent)
            .addAction(0, getString(R.string.quiz_notification_button), contentIntent)

        // Only-alert-once keeps the later repost with the image from sounding or vibrating again.
        mBuilder.setOnlyAlertOnce(true)
        if(reportSilent)
            mNotificationManager?.notify(
            NOTIFICATION_ID_LOCATION_SILENT,
            mBuilder.build())
        else
            mNotificationManager?.notify(
                NOTIFICATION_ID_LOCATION,
                mBuilder.build())

        // Catches failures that occur while the Glide request is being set up on this thread.
        try {
            Glide.with(this).clear(target)
            // A null or empty image leaves the text-only notification as posted.
            if (!image.isNullOrEmpty()) {
                target = Glide.with(this)
                    .asBitmap()
                    .load(image).submit()
                    // target.get() blocks until Glide has loaded the bitmap, so the wait happens
                    // off the calling thread, which is done with mBuilder by now.
                    thread(start = true) {
                        try {
                            // get() returns the decoded bitmap or throws if the load fails, which
                            // the inner catch handles.
                            val bitmap = target?.get()
                            mBuilder.setLargeIcon(bitmap)
                            mBuilder.setStyle(
                                NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                            )
                            // Posted again, as the notification posted above does not yet have the image.
                            mNotificationManager?.notify(
                                if (reportSilent) NOTIFICATION_ID_LOCATION_SILENT else NOTIFICATION_ID_LOCATION,
                                mBuilder.build())
                            Log.d(TAG, "loaded image for LocationNotificaiton")
                        } catch (e: Exception) {
                            // A failed load leaves the notification posted above without the image.
                            Log.d(TAG, "error while trying to load image with glide for LocationNotification")
                            e.printStackTrace()
                        }
                    }
            }
        } catch (e: Exception){
            Log.d(TAG, "error while trying to load image with glide for LocationNotification")
            e.printStackTrace()
        }
    }

    /**
     * Cancels only the sounding notification, and the silent one stays.
     */
    fun cancelDestinationReachedNotification() {
        mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION)
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0], and bearings into
     * the other two slots. The comparison is strict, so with a range of 50, 49.9 m counts as
     * reached and exactly 50 m does not.
     */
    private fun checkIfLocationReached(location: Location): Boolean {
        val results: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f)

        Location.distanceBetween(
            destinationLatitude,
            destinationLongitude,
            location.latitude,
            location.longitude,
            results
        )
        if (results.get(0) < destinationRange) {
            Log.d(TAG, "Challenge Destination reached")
            return true
        }
        return false
    }

    /**
     * Builds the request from the interval constants with high-accuracy priority, and
     * onStartCommand later registers it.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create()
        mLocationRequest?.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
        mLocationRequest?.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
        mLocationRequest?.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    /**
     * Coordinates start and stop across threads. Its flags change only while holding its own
     * monitor, and the service reports back through onServiceCreated.
     */
    class ForegroundServiceLauncher(private val serviceClass: Class<out Service>) {

        private var isStarting = false
        private var shouldStop = false

        /**
         * A new start clears any deferred stop. The block lets callers add extras to the intent,
         * and the companion's start passes none.
         */
        fun startService(context: Context, block: (Intent) -> Unit = {}) =
            synchronized(this) {
                isStarting = true
                shouldStop = false

                val intent = Intent(context, serviceClass)
                block(intent)
                ContextCompat.startForegroundService(context, intent)
            }

        // A stop requested while the service is still starting is deferred to onServiceCreated
        fun stopService(context: Context, forceStop: Boolean): Unit =
            synchronized(this) {
                Log.d(this@ForegroundServiceLauncher::class.java.simpleName, "stopping service")
                // A forced stop ignores isStarting and leaves shouldStop as it was.
                if (forceStop) {
                    context.stopService(Intent(context, serviceClass))
                    Log.d(this@ForegroundServiceLauncher::class.java.simpleName, "forceStop foreground service")
                } else if (isStarting) {
                    shouldStop = true
                    Log.d(this@ForegroundServiceLauncher::class.java.simpleName, "shouldStop = true")
                } else {
                    Log.d(this@ForegroundServiceLauncher::class.java.simpleName, "stopService(Intent(context, serviceClass))")
                    context.stopService(Intent(context, serviceClass))
                }
            }

        /**
         * Called from both onCreate and onStartCommand, so a deferred stop takes effect after
         * either one.
         */
        fun onServiceCreated(service: Service) = synchronized(this) {
            isStarting = false

            if (shouldStop) {
                shouldStop = false
                service.stopSelf()
            }
        }

    }
}
