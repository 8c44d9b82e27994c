package at.fenvaria.eventbert.ui

import android.content.Context
import android.content.SharedPreferences
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.SyncManager
import retrofit2.Call
import retrofit2.Response

/**
 * Token step of choosing an event in the event list: with the token the new event's first full
 * sync starts. Without one the choice is undone ("url_key", "event_chosen") and the full-sync
 * listeners hear that the menu could not be synced.
 */
class StartInitialSyncTokenCallback(private val context: Context, private val prefs: SharedPreferences) : AccessTokenCallback {
    override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
        if (response.isSuccessful) SyncManager.startFullSync(this.context, SyncManager.getAccessToken(), false)
        else failed()
    }

    override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) = failed()

    private fun failed() {
        prefs.edit().remove("url_key").putBoolean("event_chosen", false).apply()
        for (callback in SyncManager.temporaryFullSyncCallbacks) {
            callback.onFullSyncFailure(arrayListOf(SyncManager.SyncTypes.MENU_ITEMS.name), HashMap())
        }
    }
}
