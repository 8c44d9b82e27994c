/*
 * Receives Firebase Cloud Messaging data messages and turns each one into an app action chosen by
 * its "command" field. The actions are opening an account activation link on a worker thread,
 * refreshing agenda, map, calendar, blog, timeline or all data, or storing and showing a push
 * notification. Refresh commands pass a per-command throttle kept through PreferenceHelper. They
 * then either start a SyncManager sync when the app is in the foreground or set a SyncFlagManager
 * flag when it is in the background. Blog and timeline commands can instead write an embedded JSON
 * payload straight into the database when the item is already stored.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.timeline.TimelinePosting
import at.fenvaria.eventbert.data.timeline.TimelinePostingCrossReference
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.notification.NotificationType

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import retrofit2.Call
import retrofit2.Response

/**
 * The service's onCreate runs before it receives messages, so broadcaster is set by the time
 * onMessageReceived uses it.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Last Glide image request made by sendNotification, kept so the next call can clear it before
     * loading a new picture; null until the first image is requested.
     */
    var target: FutureTarget<Bitmap>? = null

    val TAG = this::class.java.simpleName


    companion object {
        const val FCM_TOKEN = "fcm_token"

        private const val CHANNEL_NAME = "default notification channel"
        private const val CHANNEL_ID = "default_notification_channel"

        private const val TITLE_DATA_KEY =  "title"
        private const val MESSAGE_DATA_KEY =  "body"
        private const val ICON_DATA_KEY = "icon"
        const val URL_DATA_KEY = "url"
        const val CONTENT_URL_DATA_KEY = "contentURL"
        const val IMAGE_URL_DATA_KEY = "imageURL"

        /**
         * Key in the message data whose value selects the branch of onMessageReceived; the
         * DATA_COMMAND_* values below are the recognised commands and the names of their extra
         * fields.
         */
        const val DATA_FIELD = "command"
        const val DATA_COMMAND_ACTIVATE_ACCOUNT = "activateAccount"
        const val DATA_COMMAND_ACTIVATE_ACCOUNT_PAYLOAD = "activationLink"
        const val DATA_COMMAND_NOTIFY = "notify"
        const val DATA_COMMAND_REFRESH = "refreshAllData"
        const val DATA_COMMAND_REFRESH_AGENDA = "refreshAgenda"
        const val DATA_COMMAND_REFRESH_MAP = "refreshMapViewItems"
        const val DATA_COMMAND_REFRESH_CALENDAR = "refreshCalendar"
        const val DATA_COMMAND_REFRESH_CALENDAR_ID_FIELD = "calendarId"
        const val DATA_COMMAND_REFRESH_TIMELINE = "refreshTimeline"
        const val DATA_COMMAND_REFRESH_TIMELINE_ID_FIELD = "timelineId"
        /**
         * Gson TypeToken for a nullable TimelinePosting, used to parse the refreshTimeline
         * payload; the blog token below does the same for ContentObject.
         */
        private val DATA_COMMAND_TIMELINE_PAYLOAD_TYPE = object : TypeToken<TimelinePosting?>() {}.type
        const val DATA_COMMAND_REFRESH_BLOG = "refreshBlog"
        const val DATA_COMMAND_REFRESH_BLOG_ID_FIELD = "blogId"
        private val DATA_COMMAND_BLOG_PAYLOAD_TYPE = object : TypeToken<ContentObject?>() {}.type
        const val DATA_COMMAND_BLOG_PAYLOAD = "content"


        const val NOTIFICATION_ACTION = "notification_action"
        const val MESSAGE_RECEIVED_UPDATE = "update_intent"

        /**
         * Threshold compared with PreferenceHelper.getTimeSinceLastNotification: a refresh command
         * of the same kind, and for calendar, blog and timeline the same id, arriving with a
         * smaller gap is dropped.
         */
        const val NOTIFICATION_IGNORE_TIME = 10



        /**
         * Builds a bare service instance only to reach buildNotificationChannel, which uses
         * nothing but the passed context. On Android 8 and later the channel has to exist before
         * sendNotification posts to CHANNEL_ID, or the system does not show the notification.
         */
        fun setupNotificationChannel(context: Context){
            val myFirebaseMessagingService = MyFirebaseMessagingService()
            myFirebaseMessagingService.buildNotificationChannel(context)
        }
    }

    /**
     * Used only by the notify command to tell in-app receivers that a notification was stored; the
     * safe call skips the broadcast while it is null.
     */
    var broadcaster: LocalBroadcastManager? = null;

    override fun onCreate() {
        super.onCreate()
        broadcaster = LocalBroadcastManager.getInstance(this)
    }



    /**
     * Saves each new registration token under FCM_TOKEN in the default shared preferences,
     * replacing the previous value; apply() makes it visible in memory at once and writes it to
     * disk asynchronously.
     */
    override fun onNewToken(fcmToken: String) {
        Log.d(javaClass.simpleName, "onNewToken")
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sp.edit().putString(FCM_TOKEN, fcmToken).apply()
        super.onNewToken(fcmToken)
    }


    /**
     * Refresh branches return early when throttled, which also skips the analytics event at the
     * end. Firebase calls this off the main thread, so the blocking Glide get() in
     * sendNotification does not stall the UI.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        Log.d(TAG, "Message received: $data")
        // A missing command becomes the string "null" through toString(). That string matches no
        // branch, so such a message only reaches the analytics log at the end.
        val command = data[DATA_FIELD].toString()
        //data payload received
        Log.d(javaClass.simpleName, "data-command: $command")

        // Id passed to throttling, sync flags and analytics. It stays -1 for commands without an
        // id, and for calendar, blog or timeline messages whose id field is missing or empty.
        var filterItem:Long = -1;


        when (command) {
            DATA_COMMAND_ACTIVATE_ACCOUNT -> {
                val activationLink = data[DATA_COMMAND_ACTIVATE_ACCOUNT_PAYLOAD]
                Log.d(javaClass.simpleName, "in activate account with link: $activationLink")
                Log.d(javaClass.simpleName, "data payload: " + data.toString())
                // Opens the activation link on a new thread; nothing waits for the result, and the
                // response code is only logged.
                val processLoginRunnable: ProcessLoginRunnable =  ProcessLoginRunnable(activationLink)
                val processLoginThread = Thread(processLoginRunnable)
                processLoginThread.start()

            }


            // Unlike the other refresh branches, the background check comes first. A backgrounded
            // app therefore sets the agenda flag without reading or updating the throttle
            // timestamp.
            DATA_COMMAND_REFRESH_AGENDA ->{

                if (MyApplication.isAppInBackground()) {
                    SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.AGENDA_ITEMS, this)
                } else {

                    var context = this;
                    var lastTime = PreferenceHelper.retrieveNotificationTypeTimestamp(command, -1, context)
                    // The last timestamp is read first and the stored one is updated before the
                    // comparison, so a message that gets dropped still becomes the reference for
                    // the next message of the same kind.
                    PreferenceHelper.storeNotificationTypeTimestamp(command, -1, context)
                    val timeSinceLastNotification = PreferenceHelper.getTimeSinceLastNotification(lastTime)
                    if (timeSinceLastNotification < NOTIFICATION_IGNORE_TIME){
                        Log.d(TAG, "Notification: "+command+" is ignored based on Notification Timeout");
                        return;
                    }

                    // resetUrl receives null when getValidToken finds no token; the sync below
                    // runs either way.
                    val token = SyncManager.getValidToken(context)
                    SyncManager.resetUrl(context, token?.token)

                    // A custom agenda sync URL in the styling config switches to the alternate
                    // agenda sync; otherwise the regular agenda sync runs. The two calls pass
                    // different boolean arguments.
                    val alternateAgendaUrl = SyncManager.getStyling()?.eventApp?.custom_agenda_sync_url
                    if (alternateAgendaUrl != null) {
                        SyncManager.syncAlternateAgenda(context, false)
                    }
                    else{
                        SyncManager.syncAgendaWithTokenCheck(context, true);
                    }
                }

            }

            // Here the throttle runs before the background check, so map messages are throttled
            // whether or not the app is in the foreground.
            DATA_COMMAND_REFRESH_MAP ->{

                var context = this;
                var lastTime = PreferenceHelper.retrieveNotificationTypeTimestamp(command, -1, context)
                PreferenceHelper.storeNotificationTypeTimestamp(command, -1, context)
                val timeSinceLastNotification = PreferenceHelper.getTimeSinceLastNotification(lastTime)
                if (timeSinceLastNotification < NOTIFICATION_IGNORE_TIME){
                    Log.d(TAG, "Notification: "+command+" is ignored based on Notification Timeout");
                    return;
                }

                if (MyApplication.isAppInBackground()) {
                    SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, this)
                } else {
                    // In the foreground the map is synced, once the database exists.
                    var dbExists = DatabaseHandler.dbExists();
                    if (!dbExists){
                        DatabaseHandler.createDB(this.getApplicationContext());
                    }
                    SyncManager.syncMapViewItemsWithTokenCheck(context)
                }

            }

            // The throttle key combines the command and the calendar id, so messages for different
            // calendars do not suppress each other. Nothing happens when the id is missing or
            // empty.
            DATA_COMMAND_REFRESH_CALENDAR ->{
                val calendarId = data[DATA_COMMAND_REFRESH_CALENDAR_ID_FIELD]
                Log.d(TAG, "calendarId: "+calendarId);
                if (!calendarId.isNullOrEmpty()){
                    // toLong() throws NumberFormatException for a non-numeric id, and nothing in
                    // this method catches it.
                    filterItem = calendarId.toLong()
                    //calendar refresh
                    var context = this;
                    var lastTime = PreferenceHelper.retrieveNotificationTypeTimestamp(command, filterItem, context)
                    PreferenceHelper.storeNotificationTypeTimestamp(command, filterItem, context)
                    val timeSinceLastNotification = PreferenceHelper.getTimeSinceLastNotification(lastTime)
                    if (timeSinceLastNotification < NOTIFICATION_IGNORE_TIME){
                        Log.d(TAG, "Notification: "+command+" is ignored based on Notification Timeout");
                        return;
                    }

                    // In the background the flag is set together with the calendar id, so the
                    // pending sync stays tied to this one calendar.
                    if (MyApplication.isAppInBackground()) {
                        SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.CALENDAR, this, filterItem)
                    } else {
                        val token = SyncManager.getValidToken(context)
                        SyncManager.resetUrl(context, token?.token)
                        SyncManager.syncCalendarByIdWithTokenCheck(filterItem, context);
                    }

                }
            }

            // A blog refresh either applies the embedded content directly or falls back to syncing
            // the blog by id.
            DATA_COMMAND_REFRESH_BLOG ->{
                val blogId = data[DATA_COMMAND_REFRESH_BLOG_ID_FIELD]
                Log.d(TAG, "keys: "+data.keys);
                Log.d(TAG, "blogId: "+blogId);
                if (!blogId.isNullOrEmpty()){
                    filterItem = blogId.toLong()

                    var context = this;
                    var lastTime = PreferenceHelper.retrieveNotificationTypeTimestamp(command, filterItem, context)
                    PreferenceHelper.storeNotificationTypeTimestamp(command, filterItem, context)
                    val timeSinceLastNotification = PreferenceHelper.getTimeSinceLastNotification(lastTime)
                    if (timeSinceLastNotification < NOTIFICATION_IGNORE_TIME){
                        Log.d(TAG, "Notification: "+command+" is ignored based on Notification Timeout");
                        return;
                    }

                    val payLoadRaw = data[DATA_COMMAND_BLOG_PAYLOAD];


                    var dbExists = DatabaseHandler.dbExists();
                    if (!dbExists){
                        DatabaseHandler.createDB(this.getApplicationContext());
                    }

                    // The database is created first when missing, so this lookup never runs before
                    // the database exists.
                    val existingBlog = DatabaseHandler.getDB().blogDao().getBlogByIdAsync(filterItem)

                    // Without a payload, or when the blog is not stored locally, the blog is
                    // synced (foreground) or flagged (background) instead. Example: blogId "12"
                    // with no "content" field, with the app backgrounded, sets BLOG_ITEM with id
                    // 12.
                    if (payLoadRaw.isNullOrEmpty() || existingBlog == null){

                        if (!MyApplication.isAppInBackground()) {
                            val token = SyncManager.getValidToken(context)
                            SyncManager.resetUrl(context, token?.token)
                            SyncManager.syncBlogByIdWithTokenCheck(filterItem, context);
                        }else{
                            SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.BLOG_ITEM, this, filterItem)
                        }

                    }else{
                        // Malformed JSON makes Gson throw, and a literal null payload makes the
                        // cast throw; neither is caught here.
                        val contentObject = Gson().fromJson<ContentObject?>(payLoadRaw, DATA_COMMAND_BLOG_PAYLOAD_TYPE) as ContentObject

                        // A relative header image path is made absolute against the current host.
                        // "/img/a.png" loses its leading slash and becomes the host string
                        // directly followed by "img/a.png". A value that already starts with the
                        // host is left unchanged. host!! throws if SyncManager returns no host.
                        if (contentObject.headerImg != null){
                            val host = SyncManager.getCurrentHostUrl(context)
                            if (!(contentObject.headerImg!!.startsWith(host!!))){

                                var image = contentObject.headerImg!!
                                if (image.startsWith("/")){
                                    image = image.substring(1)
                                }
                                contentObject.headerImg = host+""+image

                            }
                        }
                        // Stores the content and links it to the blog, then notifies blog
                        // callbacks for this blog id. insert runs on the calling thread, while the
                        // relation uses the DAO's async method.
                        DatabaseHandler.getDB().contentObjectDao().insert(contentObject);
                        val crossRef = BlogContentCrossReference(filterItem, contentObject.id);
                        DatabaseHandler.getDB().blogDao().insertBlogContentRelationAsync(crossRef);

                        SyncManager.notifyBlogCallbacksAboutBlogUpdate(filterItem)
                    }
                }
            }

            // Follows the blog branch, keyed by timeline id, and looks up the existing timeline
            // together with its reactions.
            DATA_COMMAND_REFRESH_TIMELINE ->{
                val timelineId = data[DATA_COMMAND_REFRESH_TIMELINE_ID_FIELD]
                if (!timelineId.isNullOrEmpty()){
                    filterItem = timelineId.toLong()

                    var context = this;
                    var lastTime = PreferenceHelper.retrieveNotificationTypeTimestamp(command, filterItem, context)
                    PreferenceHelper.storeNotificationTypeTimestamp(command, filterItem, context)
                    val timeSinceLastNotification = PreferenceHelper.getTimeSinceLastNotification(lastTime)
                    if (timeSinceLastNotification < NOTIFICATION_IGNORE_TIME){
                        Log.d(TAG, "Notification: "+command+" is ignored based on Notification Timeout");
                        return;
                    }

                    // The posting JSON is read from the same "content" key the blog branch uses.
                    val payLoadRaw = data[DATA_COMMAND_BLOG_PAYLOAD];


                    // Unlike the blog branch, this does not create the database first; the lookup
                    // goes through DatabaseHandler with the application context.
                    val oldTimeline = DatabaseHandler.getTimelineWithReactions(filterItem, applicationContext)

                    if (payLoadRaw.isNullOrEmpty() || oldTimeline == null){

                        if (!MyApplication.isAppInBackground()) {
                        val token = SyncManager.getValidToken(context)
                        SyncManager.resetUrl(context, token?.token)
                        SyncManager.syncTimelineByIdWidthTokenCheck(filterItem, context);
                         }else{
                             SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.TIME_LINE, this, filterItem)
                        }

                    }else{
                        // The parsed posting is inserted and cross-referenced to the timeline,
                        // then timeline callbacks are notified; parse errors are not caught here.
                        val timelinePosting = Gson().fromJson<TimelinePosting?>(payLoadRaw, DATA_COMMAND_TIMELINE_PAYLOAD_TYPE) as TimelinePosting
                        DatabaseHandler.getDB().timelinePostingDao().insertAsync(timelinePosting);
                        val crossRef = TimelinePostingCrossReference(filterItem, timelinePosting.id);
                        DatabaseHandler.getDB().timelineDao().insertTimelinePostingRelationAsync(crossRef);

                        SyncManager.notifyTimelineCallbacksAboutTimelineUpdate(filterItem)
                    }
                }
            }

            // Full refresh. In the background only a full-sync flag is set. In the foreground, all
            // pending sync flags and timestamps are cleared, and the sync starts with a valid
            // token or after a new one is fetched.
            DATA_COMMAND_REFRESH ->{

                var context = this;
                var lastTime = PreferenceHelper.retrieveNotificationTypeTimestamp(command, -1, context)
                PreferenceHelper.storeNotificationTypeTimestamp(command, -1, context)
                val timeSinceLastNotification = PreferenceHelper.getTimeSinceLastNotification(lastTime)
                if (timeSinceLastNotification < NOTIFICATION_IGNORE_TIME){
                    Log.d(TAG, "Notification: "+command+" is ignored based on Notification Timeout");
                    return;
                }
                // The files directory is handed to SyncManager before either path; the foreground
                // path sets it again just before the sync starts.
                SyncManager.setFilesDir(filesDir)
                Log.d(TAG, "isAppInBackground: "+ MyApplication.isAppInBackground());
                Log.d(TAG, "isMainActInBackground: "+ !MyApplication.isMainActivityInForeground());
                if (MyApplication.isAppInBackground()) {
                    Log.d(TAG, "sync flag is set" );
                    SyncFlagManager.setShouldDoFullSyncFlag(this)
                }else{
                    SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
                    var dbExists = DatabaseHandler.dbExists();
                    if (!dbExists){
                        DatabaseHandler.createDB(this.getApplicationContext());
                    }
                    val token = SyncManager.getValidToken(context)
                    if(token != null){
                        Log.d(TAG, "token is valid -> start batchSync")
                        // getValidToken is called a second time to build the URL, while the token
                        // from the first call is the one passed to startFullSync.
                        SyncManager.resetUrl(context, SyncManager.getValidToken(context)?.token)
                        SyncManager.setFilesDir(getFilesDir())
                        SyncManager.startFullSync(context, token, false)

                    }else{
                        Log.d(TAG, "token invalid -> getToken")
                        // With no valid token, a new one is requested. The full sync starts only
                        // from the success callback, using SyncManager.getAccessToken() rather
                        // than a local value. An unsuccessful response or a failure is only
                        // logged.
                        SyncManager.getToken(object : AccessTokenCallback {
                            override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                                if (response.isSuccessful){
                                    Log.d(TAG, "new token retrieved")
                                    SyncManager.startFullSync(context, SyncManager.getAccessToken(), false)
                                }else{
                                    Log.d(TAG, "cant retrieve new token: "+response.code())
                                }
                            }

                            override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                                Log.d(javaClass.simpleName, "onAccessTokenFailure")
                            }
                        }, this)

                    }
                    // The new-data flag is set as soon as startFullSync or getToken returns,
                    // without waiting for the sync or for the token callback.
                    PreferenceHelper.setNewDataFlag(getApplicationContext())


                }
            }

            // The notification is always stored and marked unread. The system notification is
            // shown only while the user preference, which defaults to true, is on.
            DATA_COMMAND_NOTIFY ->{
                val prefs =  PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                val pushNotification = prefs.getBoolean(getString(R.string.pref_notifications_active), true)
                saveNotification(message)
                SyncManager.setUnreadNotification(true, this.getApplicationContext())

                if (pushNotification){
                    sendNotification(message)
                }


                // Sent whether or not a system notification was shown, so receivers registered for
                // MESSAGE_RECEIVED_UPDATE learn of every stored notification.
                val i =  Intent(MESSAGE_RECEIVED_UPDATE);
                broadcaster?.sendBroadcast(i);

            }
        }

        // Logs the command and filterItem as an analytics event. The cast to MyApplication and the
        // call are wrapped, so a failure only prints a stack trace.
        try {
            val application: MyApplication = getApplication() as MyApplication 
            application.logFirebaseEvent(getString(R.string.fa_push_notification_received), command, filterItem)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Builds a PUSH notification record from the title, body, imageURL and contentURL fields, with
     * id 0 and the message's send time. Missing fields become null in the record, and a null
     * message is ignored.
     */
    private fun saveNotification(remoteMessage: RemoteMessage?){

        if (remoteMessage != null) {
            val data = remoteMessage.data

            val title = data[TITLE_DATA_KEY]
            val message = data[MESSAGE_DATA_KEY]
            val image = data[IMAGE_URL_DATA_KEY]
            val url =  data[CONTENT_URL_DATA_KEY]

            val notification:at.fenvaria.eventbert.data.Notification = at.fenvaria.eventbert.data.Notification(
                0, Date(remoteMessage.sentTime), title, message,"info_circle", url, image, NotificationType.PUSH)

            // The database is created when missing so the asynchronous insert always has a
            // database to write to.
            var dbExists = DatabaseHandler.dbExists();
            if (!dbExists){
                DatabaseHandler.createDB(this);
            }

            DatabaseHandler.getDB().notificationDao().insertAsync(notification)
        }
    }


    /**
     * Creates the single high-importance channel used by sendNotification, with vibration, lights,
     * a badge and full lockscreen content. Calling it again with the same id leaves an existing
     * channel's importance and vibration unchanged.
     */
    private fun buildNotificationChannel(context: Context){
        val notificationManager: NotificationManager =  context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager;
        val channel: NotificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.description = context.getString(R.string.push_notification_channel_description);
        // The pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms and vibrates 1000 ms again.
        channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000);
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC;
        notificationManager.createNotificationChannel(channel);
    }


    /**
     * Builds and posts one notification from the message data. It always uses notification id 1,
     * so each new notification replaces the one still on screen.
     */
    private fun sendNotification(remoteMessage: RemoteMessage){
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        val defaultSoundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = Intent(this, MainActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The same icon resource serves as the small icon and, decoded to a bitmap, as the default
        // large icon that an image from imageURL may replace.
        val iconRessource = ConfigUtils.getNotificationIcon(this)


        val data = remoteMessage.data
        Log.d(TAG, "Data payload: $data")

        val title = data[TITLE_DATA_KEY]
        val message = data[MESSAGE_DATA_KEY]
        val image = data[IMAGE_URL_DATA_KEY]
        val url =  data[CONTENT_URL_DATA_KEY]

        // FLAG_IMMUTABLE is added from SDK 30 on. FLAG_ONE_SHOT lets the PendingIntent be sent
        // only once; FLAG_UPDATE_CURRENT gives it this message's extras, not an earlier one's.
        val pendingIntent = if ( android.os.Build.VERSION.SDK_INT >= 30) {
            PendingIntent.getActivity( this,
                                                        0 ,
                                                    intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE);
        }else {
            PendingIntent.getActivity( this,
                                                        0 ,
                                                    intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // A title or body missing from the data leaves that field null. This content intent opens
        // MainActivity plainly and is replaced below when a contentURL exists.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(iconRessource)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(resources, iconRessource))
        try{
            // The previous request is cleared before a new one starts, so Glide can release the
            // bitmap held for the last notification.
            Glide.with(this).clear(target)
            if (!image.isNullOrEmpty()) {
                target = Glide.with(this)
                    .asBitmap()
                    .load(image)
                    .submit()
                // get() blocks until Glide delivers the bitmap or fails. A failure lands in the
                // catch below, leaving the resource icon and no big picture.
                val bitmapNew = target?.get()
                notificationBuilder.setLargeIcon(bitmapNew)
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmapNew))
            }
        } catch (e:Exception){
            Log.d(TAG,"error while trying to load image with glide for notification")
            e.printStackTrace()
        }


        // With a contentURL, tapping the notification or its read-more action opens MainActivity
        // with NOTIFICATION_ACTION and the URL under URL_DATA_KEY. The action makes this intent
        // differ from the plain one, so the two do not share a PendingIntent despite both using
        // request code 0.
        if (!url.isNullOrEmpty()){
            val detailIntent = Intent(this, MainActivity::class.java);
            detailIntent.action = NOTIFICATION_ACTION;
            detailIntent.putExtra(URL_DATA_KEY, url);

            val detailIntentPendingIntent : PendingIntent;

            detailIntentPendingIntent = if ( android.os.Build.VERSION.SDK_INT >= 30) {
                PendingIntent.getActivity( this,
                        0 ,
                        detailIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE);
            }else {
                PendingIntent.getActivity( this,
                        0 ,
                        detailIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.setContentIntent(detailIntentPendingIntent)
            notificationBuilder.addAction(R.drawable.pagelines, getString(R.string.notification_read_more_button), detailIntentPendingIntent);
        }
        // The !! throws if the notification service could not be obtained.
        manager!!.notify( 1, notificationBuilder.build())
    }

    /**
     * Runs on its own thread because the request blocks. Reading responseCode sends the request
     * and waits for the reply. A null or malformed link, or any network error, is caught and only
     * printed.
     */
    private class ProcessLoginRunnable(val link: String?) : Runnable{
        override fun run() {
            try {

                val url = URL(link)
                val conn = url.openConnection()
                val httpConn = conn as HttpURLConnection
                val responseCode = httpConn.responseCode
                Log.d(javaClass.simpleName, "response code: " + responseCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
