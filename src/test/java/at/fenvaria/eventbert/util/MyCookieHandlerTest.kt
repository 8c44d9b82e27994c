/*
 * Checks that MyCookieHandler writes a favorite cookie both to the WebView cookie manager and to
 * the shared-preferences cookie store, using the host URL kept in default preferences, and that
 * removing favorites empties the cookie's value.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import java.net.CookiePolicy
import net.gotev.cookiestore.SharedPreferencesCookieStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyCookieHandlerTest {
    @Test
    fun favouriteCookieReachesTheWebViewAndTheStore() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // setCookie takes the host from this key; the cookie is then found for a path below it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("current_host_url", "https://events.example/").apply()
        // As MainActivity.onCreate sets it up.
        MyCookieHandler.cookieManager = WebkitCookieManagerProxy(SharedPreferencesCookieStore(context, "eventbert_cookie_store"), CookiePolicy.ACCEPT_ALL)

        // The arguments "7" and "3" give the name favorite_3_7, so the second argument comes first
        // in the name.
        MyCookieHandler.setCookie("7", "3", true, context)
        val webView = android.webkit.CookieManager.getInstance()
        assertTrue(webView.getCookie("https://events.example/demo/agenda").contains("favorite_3_7=true"))
        val stored = SharedPreferencesCookieStore(context, "eventbert_cookie_store").cookies
        assertEquals(listOf("favorite_3_7" to "true"), stored.map { it.name to it.value })

        MyCookieHandler.removeAllFavouriteCookies(arrayListOf(Favorite(FavoriteHeader(agendaItemId = 3, contentId = 7, roomName = ""))), context)
        // After removal the name is still sent, but with an empty value: "favorite_3_7=" is
        // present and "favorite_3_7=true" is not.
        assertTrue(webView.getCookie("https://events.example/demo/agenda").contains("favorite_3_7="))
        assertTrue(!webView.getCookie("https://events.example/demo/agenda").contains("favorite_3_7=true"))
    }
}
