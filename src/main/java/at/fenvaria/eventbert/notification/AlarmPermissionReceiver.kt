/*
 * Responds to a broadcast by rebuilding every reminder: it reschedules the favorites' reminder
 * alarms first, then cancels the calendar alarms and schedules them again.
 */
package at.fenvaria.eventbert.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils

class AlarmPermissionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(this.javaClass.simpleName, "rescheduling reminder Alarms after granting permission")
        // Throws if the broadcast arrives with a null context. Each favorite's alarm is cancelled
        // and then set again.
        ReminderNotificationUtils.rescheduleAllFavoriteReminders(context!!)
        CalendarNotificationUtils.cancelAllCalendarAlarms(context)
        CalendarNotificationUtils.rescheduleCalendarAlarms(context)
    }

    companion object
}
