package at.fenvaria.eventbert.util

import android.content.Context
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.data.agendaitem.Favorite
import java.net.CookieManager
import java.net.URI

/**
 * Favourites are told to the event's web pages by cookies on the event host, named
 * "favorite_<agendaItemId>_<contentId>". An emptied cookie means the favourite was removed.
 */
object MyCookieHandler {
    /**
     * The process-wide cookie manager, set by MainActivity.onCreate. Cookies written through it
     * are kept in the app's cookie store and copied to the WebView.
     */
    lateinit var cookieManager: CookieManager

    private const val FAVORITE_COOKIE_PREFIX = "favorite_"
    private const val COOKIE_MAX_AGE_SECONDS = 365L * 24 * 60 * 60

    fun setCookie(contentId: String, agendaItemId: String, isFavorite: Boolean, context: Context) {
        putCookie(agendaItemId, contentId, isFavorite.toString(), context)
    }

    fun setEmptyCookie(favorite: Favorite, context: Context) {
        putCookie(favorite.favoriteHeader?.agendaItemId.toString(), favorite.favoriteHeader?.contentId.toString(), "", context)
    }

    fun removeAllFavouriteCookies(favorites: List<Favorite>?, context: Context) {
        favorites?.forEach { setEmptyCookie(it, context) }
    }

    /**
     * The host is the stored "current_host_url", or the flavour's HOST_URL when none is stored.
     */
    private fun putCookie(agendaItemId: String, contentId: String, value: String, context: Context) {
        val storedHost = PreferenceManager.getDefaultSharedPreferences(context).getString("current_host_url", null)
        val host = if (storedHost.isNullOrEmpty()) ConfigUtils.getFlavorProperty(ConfigUtils.HOST_URL) else storedHost
        val cookie = "$FAVORITE_COOKIE_PREFIX${agendaItemId}_$contentId=$value; Max-Age=$COOKIE_MAX_AGE_SECONDS; Path=/"
        cookieManager.put(URI(host), mapOf("Set-Cookie" to listOf(cookie)))
    }
}
