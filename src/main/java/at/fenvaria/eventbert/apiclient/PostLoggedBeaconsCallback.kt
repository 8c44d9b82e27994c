/*
 * Handles the reply to an upload of logged beacon records. On a successful status, every
 * SyncManager.loggedBeaconPostCallback listener is notified. Then the uploaded entries are marked
 * as synced, and all synced entries are deleted. A 401 or a transport failure is only logged.
 */
package at.fenvaria.eventbert.apiclient

import android.util.Log
import at.fenvaria.eventbert.data.beacon.LoggedBeacon
import at.fenvaria.eventbert.database.DatabaseHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostLoggedBeaconsCallback(private val loggedBeacons: List<LoggedBeacon>) : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        Log.d(SyncManager.TAG, "upload beacon response: ${response.code()}")
        if (response.isSuccessful) {
            for (callback in SyncManager.loggedBeaconPostCallback) {
                callback.onSuccess()
            }
            // Listeners fire before the database update. The uploaded list is copied into an
            // ArrayList for the DAO call.
            DatabaseHandler.DB.loggedBeaconDao().markBeaconsAsSynced(ArrayList(loggedBeacons))
            DatabaseHandler.DB.loggedBeaconDao().deleteAllSyncedEntriesAsync()
        } else if (response.code() == 401) {
            Log.d(SyncManager.TAG, "token invalid")
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        Log.d(SyncManager.TAG, "beacon upload failed: ${t.message}")
    }
}
