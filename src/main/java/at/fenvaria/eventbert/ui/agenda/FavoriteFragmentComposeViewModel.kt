/*
 * Exposes the stored favorites as a read-only StateFlow and forwards delete and mark-as-read
 * actions to helper utilities. The flow holds an empty list until updateFavorites starts
 * collecting from the database.
 */
package at.fenvaria.eventbert.ui.agenda

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.MyCookieHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FavoriteFragmentComposeViewModel: ViewModel() {
    private val TAG = this::class.java.simpleName
    internal val _favoriteFlow = MutableStateFlow<List<Favorite>>(emptyList())
    val favoriteFlow: StateFlow<List<Favorite>> = _favoriteFlow

    /**
     * Each call launches another collector in viewModelScope, so two calls leave two collectors
     * writing to the same flow. Every emission is sorted by Favorite's natural order before it is
     * published.
     */
    fun updateFavorites() {
        viewModelScope.launch {
            DatabaseHandler.DB.favoriteDao().getFavoritesFlow().collect { list ->
                _favoriteFlow.value = list.sorted()
            }
        }
    }

    fun deleteFavorite(favorite: Favorite, context: Context) {
        ReminderNotificationUtils.cancelNotification(favorite, context)
        MyCookieHandler.setEmptyCookie(favorite, context)
        FavoriteUtils.deleteFavorite(favorite, context)
    }

    /**
     * Changes the header flag on the passed object in place before saving it. If favoriteHeader is
     * null, the favorite is saved unchanged.
     */
    fun markAsRead(favorite: Favorite) {
        favorite.favoriteHeader?.wasUpdated = false
        FavoriteUtils.saveFavorite(favorite)
    }
}
