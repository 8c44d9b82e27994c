package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.Calendar
import java.util.Date

/**
 * Remembers which syncs are due and when each last succeeded. A flag marks a sync to be done at
 * the next chance (set by push messages while the app is in the background); an incremental full
 * sync runs only the syncs that are flagged or have never succeeded. Flags and timestamps are
 * keyed by SyncTypeObject.identifier and kept in their own preferences file.
 */
object SyncFlagManager {
    private const val FULL_SYNC_FLAG = "FULL_SYNC"
    private const val QUIZ_IN_PROGRESS = "quiz_in_progress"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("sync_flags", Context.MODE_PRIVATE)

    fun getShouldDoFullSyncFlag(context: Context): Boolean = isFlagSet(FULL_SYNC_FLAG, context)

    fun setShouldDoFullSyncFlag(context: Context) = setFlag(FULL_SYNC_FLAG, context)

    fun clearShouldDoFullSyncFlag(context: Context) = clearFlag(FULL_SYNC_FLAG, context)

    fun getShouldDoSyncFlag(type: SyncManager.SyncTypes, context: Context): Boolean =
        isFlagSet(SyncTypeObject(type).identifier, context)

    fun setShouldDoSyncFlag(type: SyncManager.SyncTypes, context: Context, itemId: Long? = null) =
        setFlag(SyncTypeObject(type, itemId).identifier, context)

    fun clearShouldDoSyncFlag(type: SyncManager.SyncTypes, context: Context) =
        clearFlag(SyncTypeObject(type).identifier, context)

    fun isFlagSet(identifier: String, context: Context): Boolean =
        prefs(context).getBoolean("flag_$identifier", false)

    private fun setFlag(identifier: String, context: Context) =
        prefs(context).edit().putBoolean("flag_$identifier", true).apply()

    fun clearFlag(identifier: String, context: Context) =
        prefs(context).edit().remove("flag_$identifier").apply()

    fun clearAllSyncFlagsAndTimestamps(context: Context) = prefs(context).edit().clear().apply()

    fun setSyncTimestamp(identifier: String, calendar: Calendar, context: Context) =
        prefs(context).edit().putLong("timestamp_$identifier", calendar.timeInMillis).apply()

    /**
     * Null when this sync has not succeeded since the flags were last cleared.
     */
    fun getSyncTimestamp(identifier: String, context: Context): Date? =
        prefs(context).getLong("timestamp_$identifier", -1L).takeIf { it != -1L }?.let { Date(it) }

    fun setMenuItemSyncTimestamp(calendar: Calendar, context: Context) =
        setSyncTimestamp(SyncManager.SyncTypes.MENU_ITEMS.name, calendar, context)

    fun setStylingSyncTimestamp(calendar: Calendar, context: Context) =
        setSyncTimestamp(SyncManager.SyncTypes.STYLING_ITEM.name, calendar, context)

    fun setQuizSyncTimestamp(quizId: Long, calendar: Calendar, context: Context) =
        setSyncTimestamp(SyncTypeObject(SyncManager.SyncTypes.QUIZ, quizId).identifier, calendar, context)

    fun getMenuItemSyncTimestamp(context: Context) = getSyncTimestamp(SyncManager.SyncTypes.MENU_ITEMS.name, context)

    fun getStylingSyncTimestamp(context: Context) = getSyncTimestamp(SyncManager.SyncTypes.STYLING_ITEM.name, context)

    fun getAgendaSyncTimestamp(context: Context) = getSyncTimestamp(SyncManager.SyncTypes.AGENDA_ITEMS.name, context)

    fun getMapSyncTimestamp(context: Context) = getSyncTimestamp(SyncManager.SyncTypes.MAP_VIEW_ITEMS.name, context)

    fun getRoomSyncTimestamp(context: Context) = getSyncTimestamp(SyncManager.SyncTypes.ROOM_ITEMS.name, context)

    fun getBlogSyncTimestamp(id: Long, context: Context) =
        getSyncTimestamp(SyncTypeObject(SyncManager.SyncTypes.BLOG_ITEM, id).identifier, context)

    fun getCalendarSyncTimestamp(id: Long, context: Context) =
        getSyncTimestamp(SyncTypeObject(SyncManager.SyncTypes.CALENDAR, id).identifier, context)

    fun getTimelineSyncTimestamp(id: Long, context: Context) =
        getSyncTimestamp(SyncTypeObject(SyncManager.SyncTypes.TIME_LINE, id).identifier, context)

    /**
     * Set while a quiz is being played; kept outside the sync flags, so clearing those keeps it.
     */
    fun getQuizInProgressFlag(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(QUIZ_IN_PROGRESS, false)

    fun setQuizInProgressFlag(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(QUIZ_IN_PROGRESS, true).apply()

    fun removeQuizInProgressFlag(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(QUIZ_IN_PROGRESS).apply()
}
