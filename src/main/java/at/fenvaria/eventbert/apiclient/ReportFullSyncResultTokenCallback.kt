/*
 * Continues a full sync once an access token request returns. A successful reply becomes an
 * AccessToken that is handed straight to startFullSync, without being stored first. An
 * unsuccessful reply or a transport failure tells the temporaryFullSyncCallbacks listeners that
 * the full sync failed. In both of those cases lastFullSyncSuccess is set to false.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager.TAG
import at.fenvaria.eventbert.apiclient.SyncManager.fullSyncInProgress
import at.fenvaria.eventbert.apiclient.SyncManager.fullSyncResponses
import at.fenvaria.eventbert.apiclient.SyncManager.lastFullSyncSuccess
import at.fenvaria.eventbert.apiclient.SyncManager.startFullSync
import at.fenvaria.eventbert.apiclient.SyncManager.syncsToBeExecutedInFullSync
import at.fenvaria.eventbert.apiclient.SyncManager.temporaryFullSyncCallbacks
import retrofit2.Call
import retrofit2.Response

class ReportFullSyncResultTokenCallback : AccessTokenCallback {
    override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
        if (response.isSuccessful) {
            Log.d(TAG, "onAccessTokenSuccess response is successful")

            // The body and each of its three fields must be non-null. The !! calls here run
            // outside any try block.
            val token = AccessToken(
                    response.body()?.tokenType!!,
                    response.body()?.accessToken!!,
                    response.body()?.expiresIn!!,
            )
            // The flag is reset before startFullSync so that call does not see the sync still
            // marked as in progress.
            fullSyncInProgress = false
            startFullSync(context, token, false, false, true)
        } else {
            Log.d(TAG, "onAccessTokenSuccess response is not successful")
            // The try also catches a null fullSyncResponses and any exception a listener throws,
            // so lastFullSyncSuccess is still set to false.
            try {
                // Because the whole loop sits inside the try, a listener that throws stops the
                // remaining listeners from being called.
                for (callback in temporaryFullSyncCallbacks) {
                    callback.onFullSyncFailure(syncsToBeExecutedInFullSync, fullSyncResponses!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            lastFullSyncSuccess = false
        }
    }

    override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
        Log.d(TAG, "onAccessTokenFailure: ${t.message}")
        // The same handling as the unsuccessful reply applies, including the try around the whole
        // loop.
        try {
            for (callback in temporaryFullSyncCallbacks) {
                callback.onFullSyncFailure(syncsToBeExecutedInFullSync, fullSyncResponses!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        lastFullSyncSuccess = false
    }
}
