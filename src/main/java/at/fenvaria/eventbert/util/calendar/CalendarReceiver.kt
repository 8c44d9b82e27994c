/*
 * Turns broadcasts into calendar reminder notifications, and reschedules reminders after the
 * device boots. onReceive stores its context in a field, then sends a boot-completed action to
 * rescheduleCalendarReminder and an intent whose TYPE extra equals TYPE_CALENDAR to
 * onHandleIntent. onHandleIntent creates the channel, builds a message from the event extras and
 * posts a notification that opens MainActivity with that title and message. onReceive must set the
 * context field before onHandleIntent or createChannel run, because both dereference it with !!.
 */
package at.fenvaria.eventbert.util.calendar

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
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.PreferenceHelper

import com.google.gson.JsonSyntaxException

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CalendarReceiver : BroadcastReceiver() {

    companion object {
        const val CALENDAR_ID: String = "calendar_id"
        const val CALENDAR_EVENT_ID: String = "calendar_event_id"
        const val CALENDAR_EVENT_ALL_DAY: String = "calendar_event_all_day"
        const val CALENDAR_NOTIFICATION: String = "calendar_notification"
        const val TITLE: String = "title"
        const val STARTTIME: String = "time"

        const val TYPE: String = "type"
        const val TYPE_CALENDAR: String = "type_calendar"

        /**
         * These keys go into the MainActivity intent, while TITLE is read from the incoming
         * intent, so sharing the value "title" with TITLE does not clash.
         */
        const val NOTIFICATION_TITLE = "title"
        const val NOTIFICATION_MESSAGE = "message"
        const val NOTIFICATION_SUBTEXT = "subtext"

        /**
         * createChannel and Notification.Builder must use this same id, or the notification is not
         * attached to the channel configured below.
         */
        const val CHANNEL_ID = "at.fenvaria.eventbert.CALENDAR_REMINDER"
        const val CHANNEL_NAME = "Calendar notification"

        val EVENTBERT_CALENDAR_REMINDER_ACTION: String = "calendar_reminder_action"
    }

    val TAG: String = this.javaClass.simpleName
    /**
     * Formats in 24-hour form with the default time zone and locale, so a start of 14:05 local
     * time shows as "14:05".
     */
    val sdf = SimpleDateFormat("HH:mm")

    /**
     * Overwritten on every onReceive call, and read by onHandleIntent and createChannel.
     */
    var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive")
        this.context = context
        if (intent != null) {
            val action = if (intent.action != null) intent.action else null
            val type = if (intent.extras != null) intent.extras?.getString(TYPE) else null
            // The boot check comes first, so a boot broadcast reschedules reminders even if it
            // also carries the calendar type extra; any other action with no matching type is
            // ignored.
            if (action == "android.intent.action.BOOT_COMPLETED") {
                Log.d(TAG, "BootCompleted: rescheduling Calendar reminder")
                rescheduleCalendarReminder(context!!)
            } else if (type == TYPE_CALENDAR) {
                onHandleIntent(intent)
            }
        }
    }

    fun onHandleIntent(intent: Intent) {
        Log.d(TAG, "onHandleIntent")

        createChannel()

        intent.extras?.let { extra ->
            val calId = extra.getLong(CALENDAR_ID)
            val eventId = extra.getLong(CALENDAR_EVENT_ID)
            val eventStart = extra.getLong(STARTTIME)
            val eventAllDay = extra.getBoolean(CALENDAR_EVENT_ALL_DAY)
            val eventTitle = extra.getString(TITLE)!!
            val reminderTitle = context!!.getString(R.string.reminder_notification_title)

            // An all-day event gives "<tomorrow text>: <title> " with a trailing space. A timed
            // event joins the "don't forget" text directly to the title and ends with the
            // formatted start, such as "... from 14:05".
            val message = if (eventAllDay) {
                context!!.getString(R.string.calendar_notification_tomorrow) + ": " + eventTitle + " "
            } else {
                context!!.getString(R.string.calendar_notification_dont_forget) +
                        eventTitle + " " + context!!.getString(R.string.calendar_notification_time_from) + " " + sdf.format(
                    Date(eventStart)
                )
            }


            val mainIntent: Intent = Intent(context, MainActivity::class.java)
            mainIntent.putExtra(NOTIFICATION_TITLE, reminderTitle)
            mainIntent.putExtra(NOTIFICATION_MESSAGE, message)
            mainIntent.putExtra(CALENDAR_NOTIFICATION, true)
            val cal: Calendar = Calendar.getInstance()
            cal.timeInMillis = eventStart
            // Both ids joined with a separator, e.g. calId 3 and eventId 152 give "3_152", so
            // calendar 31 with event 52 differs; its hash fits an Int for any ids.
            val identifier = "" + calId + "_" + eventId

            // The identifier's hash is the request code, and FLAG_UPDATE_CURRENT replaces the
            // extras of an existing intent with that code.
            val pendingMainIntent: PendingIntent
            // sdk >= 30 additionally marks the pending intent immutable
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                pendingMainIntent = PendingIntent.getActivity(
                    context,
                    identifier.hashCode(),
                    mainIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                pendingMainIntent = PendingIntent.getActivity(
                    context,
                    identifier.hashCode(),
                    mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }


            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


            val resources: Resources? = context?.resources

            // One resource serves as the small icon and, decoded to a bitmap, as the large icon.
            val iconResource = ConfigUtils.getNotificationIcon(context!!)

            val notification = Notification.Builder(context!!, CHANNEL_ID)
                .setContentIntent(pendingMainIntent)
                .setSmallIcon(iconResource)
                .setLargeIcon(BitmapFactory.decodeResource(resources, iconResource))
                .setAutoCancel(true)
                .setContentTitle(reminderTitle)
                .setStyle(
                    Notification.BigTextStyle()
                        .bigText(message)
                )
                .setContentText(message)
                .build()

            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            // The same hash is the notification id, so a second reminder for the same event
            // replaces the first.
            notificationManager.notify(identifier.hashCode(), notification)
        }
    }


    /**
     * This runs before every reminder. Creating a channel whose id already exists does not reset
     * importance, vibration or lights that the user has changed; only the name and description are
     * updated.
     */
    fun createChannel() {
        val notificationChannelManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableVibration(true)
        channel.setShowBadge(true)
        channel.enableLights(true)
        channel.lightColor = Color.parseColor("#e8334a")

        channel.description = context!!.getString(R.string.calendar_notification_channel_description)

        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannelManager.createNotificationChannel(channel)
    }

    /**
     * Reads the stored list of subscribed calendar ids from the default shared preferences. A
     * missing or empty value yields no calendars, and a JsonSyntaxException while parsing logs the
     * error and returns without scheduling anything. For each id, its notifications are cancelled
     * first and then scheduled again.
     */
    private fun rescheduleCalendarReminder(context: Context) {
        Log.d(TAG, "rescheduleCalendarReminder")

        //Reload settings from prefs
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val subscribedCalendarSerialized = preferences.getString(PreferenceHelper.SUBSCRIBED_CALENDARS, "")
        Log.d(TAG, "subscribedCalendarSerialized: $subscribedCalendarSerialized")

        var subscribedCalendars = arrayListOf<Long>()
        try {
            subscribedCalendars = if (subscribedCalendarSerialized.isNullOrEmpty()) {
                arrayListOf()
            } else {
                // The result of this call replaces the empty list. If it throws
                // JsonSyntaxException, the catch below ends the method.
                PreferenceHelper.checkForSubscribedCalendarMigration(subscribedCalendarSerialized, context)
            }
        } catch (ex: JsonSyntaxException) {
            Log.d(TAG, "error parsing stored calendar ids's")
            ex.printStackTrace()
            return
        }

        for (calId in subscribedCalendars) {
            CalendarNotificationUtils.cancelAllNotificationsForCalendarId(calId, context)
            CalendarNotificationUtils.scheduleCalendarNotificationsForCalendarId(calId, context)
        }
    }


}
