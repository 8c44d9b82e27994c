package at.fenvaria.eventbert.util.calendar

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import org.joda.time.format.ISODateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CalendarReminderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun subscribedCalendarsEventGetsAnAlarmAnHourAheadThatPostsItsReminder() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val event = StandInEvent(context)
        try {
            // an event id whose digits, joined to the calendar's, pass the Int range
            val served = File(event.dir, "demo/calendar_1.json")
            // The replacement only matches this exact line break and indent; any other text leaves
            // the file unchanged.
            served.writeText(served.readText().replace("\"id\": 1,\n        \"title\": \"City walk\"", "\"id\": 3000000000,\n        \"title\": \"City walk\""))
            event.sync()
            val calendar = DatabaseHandler.getCalendarWithEventsById(1, context)!!
            PreferenceHelper.subscribeToCalendar(calendar, context)

            // Expected trigger is one hour earlier: 17:00 +0200 gives 16:00 +0200.
            val start = ISODateTimeFormat.dateTimeNoMillis().parseDateTime("${event.day}T17:00:00+0200").millis
            val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
            // single() fails on zero or several alarms.
            val alarm = alarms.scheduledAlarms.single()
            assertEquals(start - 3_600_000, alarm.triggerAtTime)

            alarm.operation!!.send()
            // Runs the broadcast queued by send() so the notification exists before it is read.
            ShadowLooper.idleMainLooper()
            val reminder = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("Reminder", reminder.extras.getString(Notification.EXTRA_TITLE))
            // Formats in the JVM's default zone, so under UTC the text reads "from 15:00".
            assertEquals("Don't forget: City walk from ${SimpleDateFormat("HH:mm").format(Date(start))}", reminder.extras.getString(Notification.EXTRA_TEXT))

            PreferenceHelper.unsubscribeToCalendar(calendar, context)
            assertTrue(alarms.scheduledAlarms.isEmpty())
        } finally {
            event.stop()
        }
    }
}
