/*
 * Tests FavoriteUtils against a synced event and the database's favorite DAO: saving, loading and
 * clearing favorites, marking a favorite whose agenda item moved and moving its reminder alarm
 * with it, and a favorites flow watched on the IO dispatcher while a favorite is added and deleted
 * many times.
 */
package at.fenvaria.eventbert.util

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class FavoriteUtilsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun movedFavouriteIsMarkedAndItsReminderFollows() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val event = StandInEvent(context).sync()
        try {
            val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
            FavoriteUtils.saveFavorite(Favorite(FavoriteHeader(0, 1, 10, "Main hall")))
            // single() also asserts that exactly one favorite was saved.
            val favorite = FavoriteUtils.loadFavorites(context)!!.single()
            ReminderNotificationUtils.scheduleNotification(favorite, context)
            assertTrue(FavoriteUtils.isAgendaItemFavorite(context, 1))
            assertFalse(FavoriteUtils.isAgendaItemFavorite(context, 2))

            val opening = SyncManager.getAgendaItemById(1)!!
            val h = opening.agendaItemHeader
            // The clone keeps add() from changing the start Calendar inside the synced header.
            val later = (h.getStartTime().clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
            // All header fields except the start time are copied, so the only change
            // updateFavorite sees is a one-hour shift.
            val moved = opening.copy(agendaItemHeader = AgendaItemHeader(h.id, h.getName(), h.getLocation(), later, h.getEndTime(), h.getColor(), h.type, h.headerImg, h.deleted, h.getSeqnbr()))
            FavoriteUtils.updateFavorite(context, moved, favorite)
            val updated = FavoriteUtils.loadFavorites(context)!!.single()
            assertTrue(updated.favoriteHeader!!.wasUpdated)
            // The alarm now sits five minutes before the new start, so a 10:00 start moved to
            // 11:00 fires at 10:55; single() shows the old alarm did not remain.
            assertEquals(later.timeInMillis - 5 * 60_000, alarms.scheduledAlarms.single().triggerAtTime)

            FavoriteUtils.setAllFavoriteChangesToRead(context)
            assertFalse(FavoriteUtils.loadFavorites(context)!!.single().favoriteHeader!!.wasUpdated)
            FavoriteUtils.clearFavorites(context)
            assertTrue(FavoriteUtils.loadFavorites(context)!!.isEmpty())
        } finally {
            event.stop()
        }
    }

    @Test
    fun favouritesFlowNeverListsAFavouriteWithoutItsAgendaItem() {
        val event = StandInEvent(context).sync()
        // Synchronized because the collector adds lists on an IO thread while the test thread
        // reads them.
        val seen = Collections.synchronizedList(ArrayList<List<Favorite>>())
        val watcher = CoroutineScope(Dispatchers.IO).launch {
            DatabaseHandler.getDB().favoriteDao().getFavoritesFlow().collect { seen.add(it) }
        }
        // Waits until the newest emission has the given size; earlier emissions stay in seen for
        // the final check.
        fun awaitListed(size: Int) = StandInEvent.waitFor("$size favourites listed") { seen.lastOrNull()?.size == size }
        try {
            awaitListed(0)
            // Thirty save and delete rounds give many emissions in which a favorite could show up
            // without its agenda item.
            repeat(30) {
                FavoriteUtils.saveFavorite(Favorite(FavoriteHeader(0, 1, 10, "Main hall")))
                awaitListed(1)
                FavoriteUtils.deleteFavorite(FavoriteUtils.loadFavorite(1, 10)!!, context)
                awaitListed(0)
            }
            // Every favorite in every emitted list must carry its agenda item header.
            assertTrue(seen.flatten().all { it.agendaItemHeader != null })
        } finally {
            watcher.cancel()
            event.stop()
        }
    }
}
