/*
 * Schedules and cancels reminder alarms for the events of subscribed calendars through
 * AlarmManager. Every alarm's PendingIntent comes from buildNotification, whose request code is
 * derived from the calendar id and event id. Scheduling and cancelling therefore meet on the same
 * PendingIntent, and scheduling an event again replaces its alarm instead of adding a second one.
 * Scheduling reads subscribed calendar ids from the default shared preferences and loads events
 * through DatabaseHandler, while cancelling reads calendars stored by PreferenceHelper. Reminders
 * go off at 18:00 the day before all-day events and one hour before other events, and only
 * reminders still in the future are set.
 */
package at.fenvaria.eventbert.util.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Calendar
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * Holds no state; all behaviour lives in the companion object and is called statically.
 */
class CalendarNotificationUtils {
    companion object{
        val TAG: String = CalendarNotificationUtils::class.java.simpleName
        const val CALENDAR_NOTIFICATION_IDS = "calendar_notification_ids"
        /**
         * Captures ArrayList<Int> as a runtime Type so Gson can deserialize a list whose element
         * type type erasure would otherwise lose.
         */
        val CALENDAR_NOTIFICATION_IDS_TYPE: Type =
            object : TypeToken<ArrayList<Int>>() {}.type

        /**
         * Builds the broadcast to CalendarReceiver for one event. PendingIntents match on request
         * code and on the intent's component and action, not on extras. The alarm set in the
         * scheduling functions and the one cancelled in cancelAllNotificationsForCalendarId are
         * therefore the same whenever the two ids agree. FLAG_UPDATE_CURRENT swaps in the latest
         * extras.
         */
        fun buildNotification(calendarEvent: CalendarEvent, calendarId:Long, context: Context): PendingIntent{
            var pendingIntent: PendingIntent
            val intent = Intent(context.applicationContext, CalendarReceiver::class.java)

            // A startDate that does not fit the ISO form without milliseconds makes parseDateTime
            // throw, and the exception propagates to the caller.
            val formatter = ISODateTimeFormat.dateTimeNoMillis()
            val startDateCalendar = Calendar.getInstance()
            val parsedStartDate =
                formatter.parseDateTime(calendarEvent.getCalendarEventHeader().startDate).toDate()

            startDateCalendar.time = parsedStartDate

            intent.putExtra("title", calendarEvent.getCalendarEventHeader().title)
            // "time" carries the event's start instant in epoch milliseconds, not the reminder
            // time, which the scheduling functions compute separately.
            intent.putExtra("time", startDateCalendar.timeInMillis)
            intent.putExtra("calendar_id", calendarId)
            intent.putExtra("calendar_event_id", calendarEvent.getCalendarEventHeader().id)
            intent.putExtra("calendar_event_all_day", calendarEvent.getCalendarEventHeader().allDay)
            intent.putExtra("type", "type_calendar")

            // The request code is the hash of calendarId and the event id joined by "_", so 12 and
            // 345 give "12_345".hashCode(): 123 and 45 differ, and long ids fit an Int.
            val idStr = calendarId.toString() + "_" + calendarEvent.getCalendarEventHeader().id.toString()
            // From API 31 the platform requires an explicit mutability flag on PendingIntent. This
            // branch adds FLAG_IMMUTABLE from API 30 upward, and the receiver cannot alter the
            // extras.
            if(Build.VERSION.SDK_INT >= 30) {
                pendingIntent = PendingIntent.getBroadcast(
                    context,
                    idStr.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }else{
                pendingIntent = PendingIntent.getBroadcast(
                    context,
                    idStr.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            return pendingIntent
        }

        /**
         * Cancels alarms only for the events in the calendar copy that PreferenceHelper returns.
         * An alarm for an event that has since left that copy is not reached. A missing calendar
         * or an empty event list does nothing.
         */
        fun cancelAllNotificationsForCalendarId(calendarId: Long, context: Context){
            Log.d(TAG, "cancel all notifications for calendarId: $calendarId")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val eventbertCalendar: EventbertCalendar? = PreferenceHelper.getSubscribedCalendarById(calendarId, context)
            if(eventbertCalendar != null && eventbertCalendar.calendarEvents.isNullOrEmpty().not()){
                eventbertCalendar.calendarEvents!!.forEach { calendarEvent ->
                    Log.d(TAG, "canceling notification for ${eventbertCalendar.getCalendarHeader().title}/${eventbertCalendar.getCalendarHeader().id} - ${calendarEvent.getCalendarEventHeader().id}")
                    // The request code uses the stored header id rather than the calendarId
                    // argument, so it matches alarms that were scheduled with that same header id.
                    val pendingIntent = buildNotification(calendarEvent, eventbertCalendar.getCalendarHeader().id, context)
                    alarmManager.cancel(pendingIntent)
                }
            }
        }

        /**
         * Sets reminders for the events of one calendar, but only if its id is among the
         * subscribed ids. An id that is not subscribed schedules nothing. Events are read fresh
         * from the database.
         */
        fun scheduleCalendarNotificationsForCalendarId(calendarId: Long, context: Context){
            Log.d(TAG, "scheduleCalendarNotification for calendarId: $calendarId")
            val subscribedCalendarsString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferenceHelper.SUBSCRIBED_CALENDARS, "")
            val formatter = ISODateTimeFormat.dateTimeNoMillis()
            // A missing or empty preference gives an empty list, so the loop below does nothing.
            // Otherwise PreferenceHelper turns the stored string into the list of ids.
            val subscribedCalendars = if(subscribedCalendarsString.isNullOrEmpty()){
                ArrayList()
            }else{
                PreferenceHelper.checkForSubscribedCalendarMigration(subscribedCalendarsString!!, context)
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val size = subscribedCalendars.size
            Log.d(TAG, "subscribedCalendars: $subscribedCalendars size: $size")

            for(position in subscribedCalendars.indices){
                val item = subscribedCalendars[position]
                // Entries for every other calendar are skipped. A duplicate id runs the body
                // again, but it rebuilds the same PendingIntents, so each alarm is just set once
                // more.
                if(item != calendarId)
                    continue
                val eventbertCalendar = DatabaseHandler.getCalendarWithEventsById(item, context)
                val calendarEvents = eventbertCalendar?.calendarEvents
                if(eventbertCalendar != null && !calendarEvents.isNullOrEmpty()) {
                    calendarEvents?.indices?.forEach { i ->
                        val reminderTime = Calendar.getInstance()
                        val parsedStartDate =
                            formatter.parseDateTime(calendarEvents[i].getCalendarEventHeader().startDate).toDate()
                        reminderTime.time = parsedStartDate

                        // All-day events remind at 18:00 the day before, others one hour ahead
                        if(calendarEvents[i].getCalendarEventHeader().allDay){
                            // For an all-day event starting at 00:00 local time, this gives
                            // 18:00:00 on the previous day in the device's time zone.
                            reminderTime.add(Calendar.DATE, -1)
                            reminderTime.set(Calendar.HOUR_OF_DAY, 18)
                            reminderTime.set(Calendar.MINUTE, 0)
                            reminderTime.set(Calendar.SECOND, 0)
                        }else{
                            val parsedStartDate =
                                formatter.parseDateTime(calendarEvents[i].getCalendarEventHeader().startDate).toDate()
                            reminderTime.time = parsedStartDate
                            // For example, a start at 14:00 gives a reminder at 13:00 on the same
                            // day; a start at 00:30 rolls back to 23:30 on the previous day.
                            reminderTime.add(Calendar.HOUR_OF_DAY, -1)
                        }

                        val reminderTimeDateTime = DateTime(reminderTime.time)
                        // Reminders already in the past are skipped. A timed event starting less
                        // than an hour from now, or an all-day event when it is after 18:00 the
                        // evening before, gets no alarm.
                        if(reminderTimeDateTime.isAfterNow) {
                            val pendingIntent = buildNotification(
                                calendarEvents[i],
                                eventbertCalendar.getCalendarHeader().id,
                                context
                            )

                            Log.d(TAG, "scheduling alarm for:")
                            Log.d(TAG, calendarEvents[i].getCalendarEventHeader().title + " / " + reminderTimeDateTime)
                            // From API 31 exact alarms need the user's permission. Without it,
                            // this opens the system screen asking for that permission, and the
                            // current event gets no alarm in this pass. Each further future event
                            // repeats the request.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // Inside the companion, javaClass is the companion object's class,
                                // so these lines log under a different tag than TAG.
                                Log.d(javaClass.simpleName, "SDK_INT >= 31")
                                if (alarmManager.canScheduleExactAlarms()) {
                                    // RTC_WAKEUP measures wall-clock time and wakes the device.
                                    // AllowWhileIdle lets the alarm fire during Doze.
                                    alarmManager.setExactAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        reminderTimeDateTime.millis,
                                        pendingIntent
                                    )
                                } else {
                                    Log.d(
                                        javaClass.simpleName,
                                        "ACTION_REQUEST_SCHEDULE_EXACT_ALARM"
                                    )
                                    val intent =
                                        Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")
                                    // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a
                                    // context that is not an Activity.
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    context.startActivity(intent)
                                }
                            }else{
                                alarmManager.setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP,
                                    reminderTimeDateTime.millis,
                                    pendingIntent
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Does the same as scheduleCalendarNotificationsForCalendarId, but for every subscribed
         * calendar. Nothing is cancelled first, so each event's alarm is replaced through its
         * matching PendingIntent, and alarms for events that are no longer in the database stay as
         * they were.
         */
        fun rescheduleCalendarAlarms(context: Context){
            val subscribedCalendarsString = PreferenceManager.getDefaultSharedPreferences(context).getString(
                PreferenceHelper.SUBSCRIBED_CALENDARS, "")
            val formatter = ISODateTimeFormat.dateTimeNoMillis()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val subscribedCalendars = if(subscribedCalendarsString.isNullOrEmpty()){
                ArrayList()
            }else{
                PreferenceHelper.checkForSubscribedCalendarMigration(subscribedCalendarsString!!, context)
            }

            // Each subscribed id loads its calendar and events from the database. An id with no
            // stored calendar, or with no events, is passed over.
            for(calendarId in subscribedCalendars) {
                val eventbertCalendar = DatabaseHandler.getCalendarWithEventsById(calendarId, context)
                val calendarEvents = eventbertCalendar?.calendarEvents
                if (eventbertCalendar != null && !calendarEvents.isNullOrEmpty()) {
                    calendarEvents?.forEach { calendarEvent ->
                        val reminderTime = Calendar.getInstance()
                        val parsedStartDate =
                            formatter.parseDateTime(calendarEvent.getCalendarEventHeader().startDate).toDate()
                        reminderTime.time = parsedStartDate

                        // All-day events remind at 18:00 the day before, others one hour ahead
                        if (calendarEvent.getCalendarEventHeader().allDay) {
                            reminderTime.add(Calendar.DATE, -1)
                            reminderTime.set(Calendar.HOUR_OF_DAY, 18)
                            reminderTime.set(Calendar.MINUTE, 0)
                            reminderTime.set(Calendar.SECOND, 0)
                        } else {
                            val parsedStartDate =
                                formatter.parseDateTime(calendarEvent.getCalendarEventHeader().startDate).toDate()
                            reminderTime.time = parsedStartDate
                            reminderTime.add(Calendar.HOUR_OF_DAY, -1)
                        }

                        val reminderTimeDateTime = DateTime(reminderTime.time)
                        // The same rule as the single-calendar path applies: only reminders still
                        // in the future are set.
                        if (reminderTimeDateTime.isAfterNow) {
                            val pendingIntent = buildNotification(
                                calendarEvent,
                                eventbertCalendar.getCalendarHeader().id,
                                context
                            )

                            Log.d(TAG, "scheduling alarm for:")
                            Log.d(
                                TAG,
                                calendarEvent.getCalendarEventHeader().title + " / " + reminderTimeDateTime
                            )
                            // This branch uses the same permission check as the single-calendar
                            // path. Here the settings intent is started without task flags.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (alarmManager.canScheduleExactAlarms()) {
                                    Log.d(javaClass.simpleName, "can schedule exact alarm")
                                    alarmManager.setExactAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        reminderTimeDateTime.millis,
                                        pendingIntent
                                    )
                                } else {
                                    Log.d(
                                        javaClass.simpleName,
                                        "ACTION_REQUEST_SCHEDULE_EXACT_ALARM"
                                    )
                                    val intent =
                                        Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")
                                    context.startActivity(intent)
                                }
                            } else {
                                alarmManager.setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP,
                                    reminderTimeDateTime.millis,
                                    pendingIntent
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Cancels every alarm calendar by calendar. The ids come from PreferenceHelper's full
         * list, and each id's events are looked up again in cancelAllNotificationsForCalendarId. A
         * null or empty list returns at once.
         */
        fun cancelAllCalendarAlarms(context: Context){
            val subscribedCalendars = PreferenceHelper.getAllSubscribedCalendars(context)
            if(subscribedCalendars.isNullOrEmpty())
                return
            subscribedCalendars.forEach {
                cancelAllNotificationsForCalendarId(it.getCalendarHeader().id, context)
            }
        }
    }
}
