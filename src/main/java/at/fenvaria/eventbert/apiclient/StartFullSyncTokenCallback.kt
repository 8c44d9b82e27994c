/*
 * Continues the start of a full sync once the access token request returns. A successful reply is
 * saved through storeToken, and the full sync is then executed with SyncManager's
 * doIncrementalSync value passed along. An unsuccessful reply only notifies
 * temporaryFullSyncCallbacks. A transport failure notifies those listeners, then clears the full
 * sync status and the in-progress flag.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager.TAG
import at.fenvaria.eventbert.apiclient.SyncManager.clearFullSyncStatus
import at.fenvaria.eventbert.apiclient.SyncManager.doIncrementalSync
import at.fenvaria.eventbert.apiclient.SyncManager.executeFullSync
import at.fenvaria.eventbert.apiclient.SyncManager.fullSyncInProgress
import at.fenvaria.eventbert.apiclient.SyncManager.fullSyncResponses
import at.fenvaria.eventbert.apiclient.SyncManager.storeToken
import at.fenvaria.eventbert.apiclient.SyncManager.syncsToBeExecutedInFullSync
import at.fenvaria.eventbert.apiclient.SyncManager.temporaryFullSyncCallbacks
import retrofit2.Call
import retrofit2.Response

class StartFullSyncTokenCallback : AccessTokenCallback {
    override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
        if (response.isSuccessful) {
            Log.d(TAG, "onAccessTokenSuccess")
            // The token is stored before executeFullSync runs. The body and its three fields must
            // be non-null for the !! calls.
            storeToken(context, AccessToken(
                    response.body()?.tokenType!!,
                    response.body()?.accessToken!!,
                    response.body()?.expiresIn!!,
            ))
            executeFullSync(context, doIncrementalSync)
        } else {
            Log.d(TAG, "onAccessTokenSuccess response not successful")

            // Unlike onAccessTokenFailure, this branch throws on null responses, and leaves
            // fullSyncInProgress and the sync status unchanged.
            for (callback in temporaryFullSyncCallbacks) {
                callback.onFullSyncFailure(syncsToBeExecutedInFullSync, fullSyncResponses!!)
            }
        }
    }

    override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
        Log.d(TAG, "onAccessTokenFailure")

        // Null responses skip notification silently.
        temporaryFullSyncCallbacks.let {
            for (callback in it) {
                // The null check on fullSyncResponses is repeated for each listener, inside the
                // loop.
                fullSyncResponses?.let { nonNullResp ->
                    callback.onFullSyncFailure(syncsToBeExecutedInFullSync, nonNullResp)
                }
            }
        }

        // Clearing happens after notification, so listeners still receive the current
        // syncsToBeExecutedInFullSync and fullSyncResponses.
        clearFullSyncStatus()

        fullSyncInProgress = false

    }
}
