/*
 * Turns incoming broadcasts into user notifications: after a device boot it reschedules reminders
 * for saved favorites; for a reminder broadcast it posts a reminder for the matching favorite, if
 * the user's notification preference is on; for an update broadcast it posts a fixed notice,
 * stores it in the local database and flags unread notifications. onReceive stores its context in
 * a field that createChannel and onHandleIntent read, so those two must only run after onReceive
 * has set it. Both posting paths first create the channel, then build a PendingIntent that opens
 * MainActivity with the title and message as extras, and notify under an id that later
 * notifications can replace.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.notification.NotificationType

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ReminderReceiver : BroadcastReceiver() {
    /**
     * NOTIFICATION_TITLE and TITLE share the key "title". The TYPE_KEY extra selects the branch in
     * onReceive. REMINDER_UPDATED serves as both request code and notification id for update
     * notices.
     */
    companion object {
        const val CHANNEL_ID = "at.fenvaria.eventbert.REMINDER_CHANNEL"
        const val CHANNEL_NAME = "Reminder notification"
        const val AGENDA_ITEM_ID = "agendaItemId"
        const val TIMESTAMP = "timestamp"
        const val NOTIFICATION_ID = 1000
        const val PENDING_INTENT_ID = 2000
        const val STARTTIME = "starttime"
        const val NOTIFICATION_TITLE = "title"
        const val NOTIFICATION_MESSAGE = "message"
        const val TYPE_KEY = "type"
        const val TYPE_VALUE = "reminder"
        const val TYPE_VALUE_UPDATE = "reminder_updated"
        const val REMINDER_UPDATED = 1234
        const val TITLE = "title"
    }

    /**
     * Null until onReceive runs, and reassigned on every broadcast; later methods dereference it
     * with !!.
     */
    var context: Context? = null
    /**
     * Formats a start time as 24-hour hours and minutes in the default locale, for example 14:05.
     */
    var sdf = SimpleDateFormat("HH:mm")

    /**
     * The boot action is checked before the type extra. A null intent, or a type that is neither
     * reminder value, leaves the broadcast without effect.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        val action = if (intent?.action != null) {
            intent.action
        } else null
        val type = if (intent?.extras?.getString(TYPE_KEY) != null) {
            intent.extras?.getString(TYPE_KEY)
        } else null

        if (intent != null) {
            if (action == "android.intent.action.BOOT_COMPLETED") {
                Log.d("FREIRÄUME", "BOOT_COMPLETED: SCHEDULING NOTIFICATIONS")
                rescheduleReminder(context!!)
            } else if (type == TYPE_VALUE) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context!!)
                // Defaults to true, so reminders are shown unless the user has switched the
                // preference off.
                if (prefs.getBoolean(
                        context.getString(R.string.pref_notifications_active),
                        true
                    )
                ) {
                    onHandleIntent(intent)
                }

            } else if (type == TYPE_VALUE_UPDATE) {
                sendReminderUpdatedNotification(context!!)
            }
        }
    }

    /**
     * Bundle.getLong returns 0 for a missing key. A missing timestamp therefore skips everything,
     * and a missing item id skips the favorite search, so no notification is posted.
     */
    fun onHandleIntent(intent: Intent?) {
        createChannel()
        if (intent != null && intent.extras != null) {
            val timestamp = intent.extras?.getLong(TIMESTAMP)!!
            val agendaItemId = intent.extras?.getLong(AGENDA_ITEM_ID)!!
            if (timestamp > 0 ) {
                val mainActivityIntent = Intent(context, MainActivity::class.java)
                val title = context!!.getString(R.string.reminder_notification_title)
                var message: String = ""
                val favorites = FavoriteUtils.loadFavorites(context!!)
                var selectedFavorite: Favorite? = null
                if (agendaItemId != 0L) {
                    // Throws if loadFavorites returned null. Every favorite is scanned, so if
                    // several share the id, the last one wins.
                    for (favorite: Favorite in favorites!!) {
                        if (favorite.agendaItemHeader?.id == agendaItemId) {
                            selectedFavorite = favorite
                        }
                    }
                }

                if (selectedFavorite?.agendaItemHeader != null) {
                    // Without a STARTTIME extra this falls back to the fixed sample message rather
                    // than the formatted reminder text.
                    var startTime = intent.getLongExtra(STARTTIME, -1)
                    if (startTime != -1L) {
                        var date = Date(startTime)
                        // Fills the localized template with the item name and the formatted time,
                        // for example a name and "09:30".
                        message = String.format(context!!.getString(R.string.reminder_notification_message), selectedFavorite.agendaItemHeader?.name, sdf.format(date))
                    } else {
                        message = "You have received a sample notification. This notification will take you to the app."
                    }

                    mainActivityIntent.putExtra(NOTIFICATION_TITLE, title)
                    mainActivityIntent.putExtra(NOTIFICATION_MESSAGE, message)
                    mainActivityIntent.putExtra("notification", true)
                    mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = timestamp

                    // Request code and notification id derived from start time and content id
                    val requestID = (selectedFavorite.agendaItemHeader?.startTime!!.timeInMillis.toInt() + selectedFavorite.content!!.id.toInt())


                    val mainPendingIntent: PendingIntent?
                    mainPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        PendingIntent.getActivity(
                            context,
                            requestID,
                            mainActivityIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    } else {
                        PendingIntent.getActivity(
                            context,
                            requestID,
                            mainActivityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }

                    val res: Resources? = context?.resources
                    val notificationSound: Uri =
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                    val notificationIconRes = ConfigUtils.getNotificationIcon(context!!)
                    // Auto-cancel dismisses the notification on tap. The big-text style lets a
                    // long message expand beyond the single content line.
                    val notification = Notification.Builder(context!!, CHANNEL_ID)
                        .setContentIntent(mainPendingIntent)
                        .setSmallIcon(notificationIconRes)
                        .setLargeIcon(BitmapFactory.decodeResource(res, notificationIconRes))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setStyle(Notification.BigTextStyle()
                            .bigText(message))
                        .setContentText(message)


                    val mNotificationManager =
                        context?.getSystemService(Context.NOTIFICATION_SERVICE)
                    (mNotificationManager as (NotificationManager)).notify(
                        requestID,
                        notification.build()
                    )
                }
            }
        }
    }



    /**
     * If the channel id already exists, createNotificationChannel only updates its name and
     * description. Importance, vibration and light settings stay as the user or the first creation
     * left them.
     */
    fun createChannel() {

        val mNotificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val mChannel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        mChannel.enableVibration(true)
        mChannel.setShowBadge(true)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.parseColor("#e8334a")
        mChannel.setDescription(
            context!!.getString(R.string.reminder_notification_channel_description)
        )
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        mNotificationManager.createNotificationChannel(mChannel)

    }



    /**
     * Each favorite's reminder time is its start minus REMIND_TIME_BEFORE minutes. If that
     * constant were 15, a start of 18:00 gives 17:45, which is rescheduled only if still in the
     * future. Cancelling before scheduling prevents a second copy. Throws if a favorite lacks a
     * header or start time.
     */
    fun rescheduleReminder(context : Context) {
        val all= FavoriteUtils.loadFavorites(context)
        if (all != null) {
            for(favorite in all) {
                val cal =  Calendar.getInstance()
                cal.timeInMillis = favorite.agendaItemHeader?.startTime!!.timeInMillis
                cal.add(Calendar.MINUTE, -ReminderNotificationUtils.REMIND_TIME_BEFORE)
                if (Date(cal.timeInMillis).after(Date())) {
                    ReminderNotificationUtils.cancelNotification(favorite, context)
                    ReminderNotificationUtils.scheduleNotification(favorite , context)
                }
            }
        }
    }

    /**
     * createChannel reads the context field, not this parameter, which works because onReceive
     * sets the field first. The fixed id REMINDER_UPDATED makes each update notice replace the
     * previous one.
     */
    fun sendReminderUpdatedNotification(context: Context) {
        createChannel()
        val mainActivityIntent = Intent(context, MainActivity::class.java)
        val title = context.getString(R.string.reminder_updated_notification_title)
        val message = context.getString(R.string.reminder_updated_notification_message)
        mainActivityIntent.putExtra(NOTIFICATION_TITLE, title)
        mainActivityIntent.putExtra(NOTIFICATION_MESSAGE, message)
        mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Marked immutable on every API level, unlike the version check used for reminders.
        val mainPendingIntent = PendingIntent.getActivity(
            context,
            REMINDER_UPDATED,
            mainActivityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val res: Resources? = context.resources
        val notificationSound: Uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationIconRes = ConfigUtils.getNotificationIcon(context)
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setContentIntent(mainPendingIntent)
            .setSmallIcon(notificationIconRes)
            .setLargeIcon(BitmapFactory.decodeResource(res, notificationIconRes))
            .setAutoCancel(true)
            .setContentTitle(title)
            .setStyle(Notification.BigTextStyle()
                .bigText(message))
            .setContentText(message)


        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE)
        (mNotificationManager as (NotificationManager)).notify(
            REMINDER_UPDATED,
            notification.build()
        )

        // The notice is persisted and the unread flag is set only after it has been posted.
        saveReminderUpdateNotification(context, title, message)
        SyncManager.setUnreadNotification(true, context)
    }

    /**
     * Creates the database if it does not exist yet. It then deletes every stored REMINDER_UPDATE
     * entry before inserting the new one, so repeated updates do not pile up records of this type.
     */
    private fun saveReminderUpdateNotification(context: Context, title: String, body: String?) {
        if (!DatabaseHandler.dbExists()) {
            DatabaseHandler.createDB(context)
        }
        val db = DatabaseHandler.getDB()
        val notifications = db.notificationDao().getAllNotificationsAsync()
        for(notification in notifications) {
            if (notification.type == NotificationType.REMINDER_UPDATE) {
                db.notificationDao().deleteNotificationByIdAsync(notification.id)
            }
        }
        // Stored with the current time, the given title and body, and an info icon name.
        val notification = at.fenvaria.eventbert.data.Notification(id = 0, date =  Date(), title = title, description = body ,"info_circle", null, null, NotificationType.REMINDER_UPDATE)
        db.notificationDao().insertAsync(notification)

    }
}
