package at.fenvaria.eventbert.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.database.DatabaseHandler
import java.util.Calendar
import org.joda.time.DateTime

class ReminderNotificationUtils {

    companion object {
        /**
         * Minutes before the start time. For example, a start of 10:00 gives an alarm at 9:55.
         */
        const val REMIND_TIME_BEFORE = 5

        /**
         * builds the pending intent for the reminder broadcast of a favorite
         */
        private fun buildNotification(favorite: Favorite, context: Context): PendingIntent {

            val receiver = Intent(context.applicationContext, ReminderReceiver::class.java)
            val reminderTime = Calendar.getInstance()
            // Throws if the header or start time is null. The start time is stored unchanged
            // before the 5-minute shift below.
            reminderTime.timeInMillis = favorite.agendaItemHeader?.startTime?.timeInMillis!!
            receiver.putExtra("starttime", reminderTime.timeInMillis)
            reminderTime.add(Calendar.MINUTE, -REMIND_TIME_BEFORE)

            if (favorite.content != null) {
                receiver.putExtra("title", favorite.content?.title)
            }
            receiver.putExtra("timestamp", reminderTime.timeInMillis)
            receiver.putExtra("agendaItemId", favorite.agendaItemHeader?.id)
            receiver.putExtra("type", "reminder")

            // The request code must come out the same in cancel and schedule, or cancel would miss
            // the alarm. The extras are not part of PendingIntent matching, and
            // FLAG_UPDATE_CURRENT replaces them.
            return PendingIntent.getBroadcast(
                context,
                (favorite.agendaItemHeader?.startTime?.timeInMillis!!.toInt() + favorite.content!!.id.toInt()), receiver,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * cancels an AlarmManager with a favorite Reminder Alarm associated
         *
         * @param favorite the favorite to cancel the reminder from
         * @param context the context the app is running in
         */
        fun cancelNotification(favorite: Favorite, context: Context) {
            val pIntent = buildNotification(favorite, context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            alarmManager.cancel(pIntent)
        }

        /**
         * schedule an AlarmManager with a favorite Reminder Alarm associated
         *
         * @param favorite the favorite to add a reminder to
         * @param context the context the app is running in
         */
        fun scheduleNotification(favorite: Favorite, context: Context) {
            // Only the start time is checked. A favorite starting within 5 minutes gets a trigger
            // time in the past, and AlarmManager fires that at once.
            if(DateTime(favorite.agendaItemHeader?.startTime).isAfterNow) {
                val pIntent = buildNotification(favorite, context)
                val reminderTime = Calendar.getInstance()
                reminderTime.timeInMillis = favorite.agendaItemHeader?.startTime?.timeInMillis!!
                reminderTime.add(Calendar.MINUTE, -REMIND_TIME_BEFORE)

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                Log.d(this.javaClass.simpleName, "scheduling Notifications")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 has special permission settings for this feature
                    Log.d(this.javaClass.simpleName, "SDK_INT >= 31")
                    if (alarmManager.canScheduleExactAlarms()) {
                        Log.d(this.javaClass.simpleName, "can schedule exact alarms")
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, reminderTime.timeInMillis, pIntent
                        )
                    } else {
                        // No alarm is set for this favorite here. AlarmPermissionReceiver
                        // reschedules all favorites once the permission is granted.
                        Log.d(this.javaClass.simpleName, "ACTION_REQUEST_SCHEDULE_EXACT_ALARM")
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                            // NEW_TASK is required because the context may not be an Activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, reminderTime.timeInMillis, pIntent
                    )
                }
            }
        }


        /**
         * cancels all reminder Alarm schedulings for users favorites
         * and sets up new one with updated values of the favorites
         *
         * @param context the context the app is running in
         */
        fun rescheduleAllFavoriteReminders(context: Context) {
            // Runs on the calling thread. Both a null and an empty list end without doing
            // anything.
            val favoritesList = DatabaseHandler.getDB().favoriteDao().getFavoritesAsync()
            if(favoritesList.isNullOrEmpty()){
                return
            }
            for(favorite in favoritesList) {
                // Cancelling first means a changed start time leaves no alarm behind under the old
                // request code.
                cancelNotification(favorite, context)
                scheduleNotification(favorite, context)
            }

        }

        /**
         * When a reminder is added or updated, a notification for the user will be sent
         *
         * @param context the context the app is running in
         */
        fun buildReminderUpdatedNotification(context: Context) {
            val receiver = Intent(context.applicationContext, ReminderReceiver::class.java)

            // Carries only the type, with no favorite data, and is delivered at once rather than
            // through AlarmManager.
            receiver.putExtra("type", "reminder_updated")

            context.sendBroadcast(receiver)
        }
    }
}
