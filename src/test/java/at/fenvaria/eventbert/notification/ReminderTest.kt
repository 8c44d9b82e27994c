/*
 * Tests reminders for favoured agenda items against a synced StandInEvent. A reminder link makes
 * handleFavoriteAction set a favourite cookie and an exact alarm five minutes before the item
 * starts, and firing that alarm posts the reminder. Without exact-alarm permission, each reminder
 * opens the permission request instead; the alarms are set once the permission-state broadcast
 * arrives. The reminder-updated announcement is both shown and stored once in the inbox.
 */
package at.fenvaria.eventbert.notification

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.notification.NotificationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.CookieManager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Reminders of favoured agenda items: set from a reminder link, fired by AlarmManager, set again
 * once the exact-alarm permission is granted.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so every access fetches the current shadow of the system service.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var event: StandInEvent

    @Before
    fun setUp() {
        event = StandInEvent(context).sync()
        // A new CookieManager per test keeps favourite cookies from other tests out of the
        // single() lookup below.
        MyCookieHandler.cookieManager = CookieManager() // as MainActivity.onCreate sets it
    }

    @After
    fun tearDown() = event.stop()

    @Test
    fun favouriteFromAReminderLinkGetsAnAlarmThatPostsTheReminder() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The link names agenda item 1 and content 10; the cookie name joins them as
        // favorite_1_10.
        DeepLinkParser.handleFavoriteAction("eventbert://reminder/add?agendaItemId=1&contentId=10", context)

        assertEquals("Reminder set for \"Opening\".", ShadowToast.getTextOfLatestToast())
        assertEquals("true", MyCookieHandler.cookieManager.cookieStore.cookies.single { it.name == "favorite_1_10" }.value)
        val start = DatabaseHandler.getAgendaItemWithRoomsById(1, context)!!.agendaItemHeader.getStartTime().timeInMillis
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time is the start minus 5 * 60_000 ms; for example, a 10:00 start gives
        // 09:55.
        assertEquals(start - 5 * 60_000, alarm.triggerAtTime)

        // Sending the alarm's operation stands for the alarm firing; the receiver runs when the
        // main looper is idled.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        val reminder = notifications.allNotifications.single()
        assertEquals("Reminder", reminder.extras.getString(Notification.EXTRA_TITLE))
        // The expected text formats the start as HH:mm in the default time zone, e.g. "Opening
        // starts at 10:00.".
        assertEquals("Opening starts at ${SimpleDateFormat("HH:mm").format(Date(start))}.", reminder.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun remindersWaitingForTheExactAlarmPermissionAreSetOnceItIsGranted() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // A calendar subscription and a favourite each want an alarm. With the permission denied,
        // each opens ACTION_REQUEST_SCHEDULE_EXACT_ALARM, so two activities start and no alarm is
        // set.
        PreferenceHelper.subscribeToCalendar(DatabaseHandler.getCalendarWithEventsById(1, context)!!, context)
        DeepLinkParser.handleFavoriteAction("eventbert://reminder/add?agendaItemId=2&contentId=11", context)
        val app = shadowOf(context as Application)
        repeat(2) { assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, app.nextStartedActivity.action) }
        assertTrue(alarms.scheduledAlarms.isEmpty())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // After the grant, this broadcast sets both waiting reminders, giving two alarms.
        context.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        ShadowLooper.idleMainLooper()
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test
    fun changedRemindersAreAnnouncedOnceInTheInbox() {
        // Two builds leave one inbox row of type REMINDER_UPDATE. The shown notification uses id
        // REMINDER_UPDATED and opens MainActivity.
        repeat(2) {
            ReminderNotificationUtils.buildReminderUpdatedNotification(context)
            ShadowLooper.idleMainLooper()
        }

        val announcement = notifications.getNotification(ReminderReceiver.REMINDER_UPDATED)
        assertEquals("Reminders updated", announcement.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(announcement.contentIntent).savedIntent.component?.className)
        val inbox = DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync()
        assertEquals(listOf(NotificationType.REMINDER_UPDATE), inbox.map { it.type })
        assertEquals("The times of some of your favorites have changed.", inbox.single().description)
    }
}
