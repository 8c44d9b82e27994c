/*
 * Checks PreferenceHelper's use of default shared preferences: subscribed calendars are kept as a
 * JSON array of ids, with older stored forms migrated when read; notification timestamps are kept
 * per command and item id; and the device id is chosen by the current host URL.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @Test
    fun calendarSubscriptionsStoredInOlderFormsAreReadAsIdsAndWrittenBack() {
        // The oldest form is a list of objects with an id; migration returns the ids and rewrites
        // the preference as [5,6].
        assertEquals(listOf(5L, 6L), PreferenceHelper.checkForSubscribedCalendarMigration("""[{"id":5},{"id":6}]""", context))
        assertEquals("[5,6]", prefs.getString(PreferenceHelper.SUBSCRIBED_CALENDARS, null))

        // Another older form nests the id inside calendarHeader, and it too is reduced to a bare
        // id array.
        val refactored = """[{"calendarHeader":{"id":7,"title":"Side events","icon":"calendar_alt","seqnbr":1,"deleted":false}}]"""
        assertEquals(listOf(7L), PreferenceHelper.checkForSubscribedCalendarMigration(refactored, context))
        assertEquals("[7]", prefs.getString(PreferenceHelper.SUBSCRIBED_CALENDARS, null))
        // An id array that was already migrated passes through unchanged.
        assertEquals(listOf(7L), PreferenceHelper.checkForSubscribedCalendarMigration("[7]", context))
    }

    @Test
    fun aCalendarSubscribedAgainIsStoredOnceAndOneUnsubscribeEndsIt() {
        val calendar = EventbertCalendar(EventbertCalendarHeader(3, "Side events", null, "calendar_alt", 1, false))
        PreferenceHelper.subscribeToCalendar(calendar, context)
        PreferenceHelper.subscribeToCalendar(calendar, context)
        // Subscribing twice still stores 3 only once.
        assertEquals("[3]", prefs.getString(PreferenceHelper.SUBSCRIBED_CALENDARS, null))

        // Seeded with a duplicate 3; one unsubscribe removes every 3 and leaves [5].
        prefs.edit().putString(PreferenceHelper.SUBSCRIBED_CALENDARS, "[3,5,3]").apply()
        PreferenceHelper.unsubscribeToCalendar(calendar, context)
        assertFalse(PreferenceHelper.isCalendarSubscribed(3, context))
        assertEquals("[5]", prefs.getString(PreferenceHelper.SUBSCRIBED_CALENDARS, null))
    }

    @Test
    fun pushTimestampsAreKeptPerCommandAndItemAndTheDeviceIdPerHost() {
        PreferenceHelper.storeNotificationTypeTimestamp("refreshCalendar", 3, context)
        // The time since a timestamp stored just now is 0 seconds; an item id that was never
        // stored reads as -1.
        assertEquals(0, PreferenceHelper.getTimeSinceLastNotification(PreferenceHelper.retrieveNotificationTypeTimestamp("refreshCalendar", 3, context)))
        assertEquals(-1L, PreferenceHelper.retrieveNotificationTypeTimestamp("refreshCalendar", 4, context))
        // 90,500 ms ago counts as 90, so the elapsed time is in whole seconds, rounded down.
        assertEquals(90, PreferenceHelper.getTimeSinceLastNotification(System.currentTimeMillis() - 90_500))

        // Until a staging host URL is stored the production id is returned; after it is stored,
        // the staging id is returned.
        prefs.edit().putLong("fcm_device_id_prod", 1).putLong("fcm_device_id_staging", 12).apply()
        assertEquals(1L, PreferenceHelper.getDeviceId(context))
        prefs.edit().putString("current_host_url", "https://eventbert-stg.events.example/").apply()
        assertEquals(12L, PreferenceHelper.getDeviceId(context))
    }
}
