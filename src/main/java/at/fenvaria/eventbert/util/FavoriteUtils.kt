/*
 * Manages favorites stored in the app database, the reminder notifications tied to them, and a
 * one-time migration away from a JSON list kept in shared preferences. loadFavorites is the entry
 * point: it runs the migration while the flag is unset and creates the database if it is missing,
 * and most other methods read through it. Changing a favorite cancels its reminder first, writes
 * through saveFavorite, then reschedules. The migration only cancels reminders of the old
 * references and does not copy them into the database.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteCrossReference
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

object FavoriteUtils {

    /**
     * Once this preference is true, the legacy list is never read again.
     */
    val FAVORITES_MIGRATED = "favorite_migration"
    val FAVORITE_LIST_KEY = "favorite_list"
    /**
     * Gson needs this type token to deserialize a generic List<FavoriteReference>.
     */
    val FAVORTIE_LIST_TYPE: Type = object : TypeToken<List<FavoriteReference>>() {}.type
    val gson = Gson()

    fun getFavourites(context: Context): List<Favorite>? {
        return loadFavorites(context);
    }

    /**
     * Returns null when creating the database or running the query throws; callers treat null as
     * an empty list or return early.
     */
    fun loadFavorites(context: Context): ArrayList<Favorite>? {
        // The migration runs before every database read until it has set the flag once.
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FAVORITES_MIGRATED, false)) {
            clearOldFavorites(context)
        }
        try {
            if(!DatabaseHandler.dbExists())
                DatabaseHandler.createDB(context)
            return DatabaseHandler.getDB().favoriteDao().getFavoritesAsync();
        } catch (e:Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun clearFavorites(context: Context) {
        val favoriteList = loadFavorites(context)
        // Reminders are cancelled while the favorites are still stored, and cancelling is skipped
        // when loading failed or found nothing.
        if (favoriteList != null && !favoriteList.isEmpty()) {
            clearFavoritesReminder(context, favoriteList)
        }
        // The delete runs even when loading returned null or an empty list.
        DatabaseHandler.getDB().favoriteDao().deleteAllFavoritesAsync()
    }

    fun clearOldFavorites(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPreferencesEditor = sharedPreferences.edit()
        val gson = Gson()
        val json = sharedPreferences.getString(FAVORITE_LIST_KEY, "")
        // A missing or empty JSON string leaves nothing to migrate, but the flag is still set so
        // later loads skip this check.
        if (json == null || json.isEmpty()) {
            sharedPreferencesEditor.remove(FAVORITE_LIST_KEY).apply()
            sharedPreferencesEditor.putBoolean(FAVORITES_MIGRATED, true).apply()
            return
        }
        // The flag is set only after this parse and the reminder cancelling that follows.
        val favoriteList = gson.fromJson<ArrayList<FavoriteReference>>(json, FAVORTIE_LIST_TYPE)
        if (favoriteList.isNotEmpty()) {
            clearOldFavoriteReferenceReminders(context, favoriteList)
        }
        sharedPreferencesEditor.remove(FAVORITE_LIST_KEY).apply()
        sharedPreferencesEditor.putBoolean(FAVORITES_MIGRATED, true).apply()
    }

    fun clearFavoritesReminder(context: Context, favoriteList: ArrayList<Favorite>) {
        for (f in favoriteList) {
            ReminderNotificationUtils.cancelNotification(f, context)
        }
    }

    /**
     * Rebuilds a Favorite for each legacy reference from the current content and agenda item rows
     * so its reminder can be cancelled. A failure on one reference is logged and the loop moves on
     * to the next.
     */
    fun clearOldFavoriteReferenceReminders(context: Context, favoriteList: ArrayList<FavoriteReference>) {
        for (f in favoriteList) {
            try {
                val favorite = Favorite()
                // The header gets id 0 and an empty string, because only the two ids matter for
                // cancelling.
                favorite.favoriteHeader = FavoriteHeader(0L,f.agendaItemId, f.contentId, "")
                favorite.content = DatabaseHandler.getDB().contentObjectDao().getContentByIdAsync(f.contentId);
                favorite.agendaItemHeader = DatabaseHandler.getDB().agendaItemDao().getAgendaItemByIdAsync(f.agendaItemId).agendaItemHeader
                ReminderNotificationUtils.cancelNotification(favorite, context)
            } catch (e:Exception) {
                e.printStackTrace()
                Log.d(javaClass.simpleName, "Could not recreate old reminder to cancel")
            }
        }
    }

    fun loadFavorite(agendaItemId: Long, contentId: Long): Favorite? {
        return DatabaseHandler.getDB().favoriteDao().getFavoriteByIdsAsync(agendaItemId, contentId)
    }

    /**
     * Looks for the stored favorite whose agenda item id and content id both match oldFavorite. It
     * swaps in the new agenda item header, marks the favorite updated, saves it and reschedules
     * its reminder. Only the first match changes; when nothing matches, nothing happens.
     */
    fun updateFavorite(context: Context, newAgendaItem: AgendaItem, oldFavorite: Favorite) {
        val favorites = loadFavorites(context) ?: arrayListOf()

        for (f in favorites) {
            if(!(f.agendaItemHeader?.id == oldFavorite.agendaItemHeader?.id)||
               !(f.content?.id == oldFavorite.content?.id))
                continue;
            // The cancel runs while the favorite still carries the old agenda header.
            ReminderNotificationUtils.cancelNotification(f,context)
            f.agendaItemHeader = newAgendaItem.agendaItemHeader
            f.favoriteHeader?.wasUpdated = true
            saveFavorite(f)
            ReminderNotificationUtils.scheduleNotification(f,context)
            return
        }
    }

    /**
     * Requires a favoriteHeader with both ids. The cross reference is inserted before the header
     * row, so a listed favorite always finds its agenda item.
     */
    fun saveFavorite(favorite: Favorite) {
        // Each !! throws if the header or that id is null, which happens before anything is
        // written.
        val favRef = FavoriteCrossReference(favorite.favoriteHeader?.agendaItemId!!, favorite.favoriteHeader?.contentId!!)
        DatabaseHandler.getDB().favoriteDao().insertFavoriteReference(favRef)
        DatabaseHandler.getDB().favoriteDao().insertFavoriteAsync(favorite.favoriteHeader!!)
    }

    /**
     * A linear scan over all favorites that compares only the agenda item id, so a load failure
     * returns false.
     */
    fun isAgendaItemFavorite(context: Context, agendaItemId: Long): Boolean {
        val favorites = loadFavorites(context) ?: arrayListOf()

        for (f in favorites) {
            if (f.agendaItemHeader?.id == agendaItemId)
                return true
        }
        return false
    }

    fun deleteFavorite(favorite: Favorite, context: Context) {
        DatabaseHandler.getDB().favoriteDao().deleteFavoriteAsync(favorite);
    }

    /**
     * Clears the updated flag on each favorite and rewrites both of its rows through saveFavorite.
     */
    fun setAllFavoriteChangesToRead(context: Context) {
        val favorites = loadFavorites(context)
        if (favorites == null || favorites.isEmpty()) return;
        for(f in favorites) {
            f.favoriteHeader?.wasUpdated = false
            saveFavorite(f)
        }
    }

}
